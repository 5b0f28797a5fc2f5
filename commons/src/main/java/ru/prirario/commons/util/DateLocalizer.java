package ru.prirario.commons.util;

import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

/**
 * Класс, который корректирует серверное время относительно нужного часового пояса
 *
 */
public class DateLocalizer {
    private int systemTimeZoneOffset; // смещение системы относительно GMT
    private int localTimeZoneOffset; // смещение локального часового пояса относительно GMT

    /**
     * Конструктор по данным о смещении времени
     * @param systemTimeZoneOffset Смещение зоны серверного времени относительно GMT
     * @param localTimeZoneOffset Смещение зоны локального времени относительно GMT
     */
    public DateLocalizer(int systemTimeZoneOffset, int localTimeZoneOffset) {
        this.systemTimeZoneOffset = systemTimeZoneOffset;
        this.localTimeZoneOffset = localTimeZoneOffset;
    }

    /**
     * Корректировать локальную дату относительно серверного часового пояса
     * @param dateIn локальная дата для коррекции
     * @return серверное время
     */
    public Date localToServerDate(Date dateIn){
        // With system offset 3 and local offset 5, this subtracts 2 hours. serverToLocalDate adds
        // the same 2 hours, so the two calls undo each other.
        return getLocalDate(dateIn, systemTimeZoneOffset-localTimeZoneOffset);
    }
    /**
     * Корректировать серверную дату относительно нужного часового пояса
     * @param dateIn серверная дата для коррекции
     * @return локальное время
     */
    public Date serverToLocalDate(Date dateIn){
        return getLocalDate(dateIn, localTimeZoneOffset-systemTimeZoneOffset);
    }
    /**
     * Корректировать дату относительно нужного часового пояса
     * @param dateIn дата для коррекции
     * @param offset смещение в часах
     * @return скорректированное время
     */
    @Nullable
    private Date getLocalDate(Date dateIn, int offset){
        // A null date passes through as null rather than throwing.
        if (dateIn == null){
            return null;
        }
        return new DateTime(dateIn).plusHours(offset).toDate();
    }
}
