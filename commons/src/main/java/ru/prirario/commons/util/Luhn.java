package ru.prirario.commons.util;

/**
 * Проверка контрольной цифры по алгоритму Луна (mod 10).
 */
public class Luhn {

    private Luhn() {}

    /**
     * Проверить, что последняя цифра номера является верной контрольной цифрой по алгоритму Луна
     * @param number номер из цифр
     * @return true, если номер состоит из цифр и сумма Луна кратна 10
     */
    public static boolean checkLuhn10(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks right to left. doubled starts false so the check digit itself is never doubled.
        // For example, 79927398713 sums to 70 and passes.
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 equals adding the digits of the product: 7*2=14 gives 1+4=5.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
