package ru.prirario.commons.encrypt;

/**
 * Поставщик сервисов шифрования по имени.
 */
public interface ICryptoServicesProvider {

    /**
     * @return сервис шифрования с этим именем или null, если такого нет
     */
    CryptoService get(String name);
}
