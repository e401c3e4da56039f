package ru.raltenor.format;

import java.util.regex.Pattern;

/**
 * Маскировка номера карты - установка пробелов после 4-го, 8-го и 12-го символа
 *
 */
public class CardNumberMasker {

    public static final Pattern cardPattern = Pattern.compile(".{4}\\s?.{4}\\s?.{4}\\s?.{4}");

    /**
     * Установка пробелов после 4-го, 8-го и 12-го символа
     *
     * @param str     Номер карты
     * @param fillChar Символ для заполнения на месте **** в номере карты, null - не заполнять
     * @return Номер карты с пробелами
     */
    public static final String maskCardNumber(String str, Character fillChar) {
        if (str == null) {
            throw new RuntimeException("The card number is null");
        }
        // Spaces are stripped first, so input that is already grouped gets regrouped. Only a
        // 16-character result gets spaces; anything else is returned without spaces.
        if (str.contains(" ")) {
            str = str.replaceAll(" ", "");
        }
        String result = str;
        if (result.length() == 16 && cardPattern.matcher(result).find()) {
            // Inserting from index 12 downwards keeps the lower indices valid, so 1234********5678
            // becomes 1234 **** **** 5678.
            result = new StringBuffer(str)
                    .replace(12, 12, " ")
                    .replace(8, 8, " ")
                    .replace(4, 4, " ").toString();
            if (fillChar != null) {
                result = result.replace('*', fillChar);
            }
        }
        return result;
    }
}
