/*
 * Encodes a longitude and latitude that fall inside a fixed bounding box as a short code, and
 * checks such codes. Each coordinate is scaled to a base-5 number. One character per pair of
 * digits is taken from a 25-character alphabet, and the alphabet switches after each step
 * according to parity. A check character is appended before the code is laid out on a mask.
 * isCheckDigitValid recomputes that check character from a formatted code, and getMoraquiList
 * hands off to DataComm.
 */
package com.belmelia.comunidade.utils;

import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.listeners.ICommFeedback;

public class MoraquiUtils {

    private static final int[] primes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97};

    private static final String ALPHABET = "2KJHG3LWTF4MXRD5NPQC6789B";
    private static final String MASK = "###-####-###";

    public static String generateMoraqui(double lon, double lat) {
        return generateMoraqui(lon, lat, 7, null);
    }

    public static String generateMoraqui(double lon, double lat, int precision, String mask) throws StringIndexOutOfBoundsException {
        // Inicialização de variáveis
        char[] maskChars;
        if (mask == null) maskChars = MASK.toCharArray();
        else maskChars = mask.toCharArray();

        // Limits the code to at most 12 digit pairs, which matches the 12 weights in
        // isCheckDigitValid's prime table.
        if (precision > 12) precision = 12;

        double latMin = -18.5;
        double latMax = -4;
        double lonMin = 9.4;
        double lonMax = 24.2;

        double latDelta = latMax - latMin;
        double lonDelta = lonMax - lonMin;

        // Verifica os limites país
        if (lat < latMin || lat >= latMax || lon < lonMin || lon >= lonMax)
            return "OUT_OF_BOUNDS";

        // Escala a localização para uma sequencia de números
        int nbits = precision;
        // Precision 2 and latitude -11.25 give 7.25 / 14.5 * 25 = 12.5, truncated to 12, which is
        // base-5 digits 2,2.
        int nums_lat = (int) ((lat - latMin) / latDelta * Math.pow(5, nbits));
        int nums_lon = (int) ((lon - lonMin) / lonDelta * Math.pow(5, nbits));

        // Constroi o código moraqui
        String key = "";
        String alphabet = ALPHABET;
        for (int i = 1; i <= nbits; i++) {
            // Dividing by 5^(nbits-i) leaves the first i base-5 digits. For 12 with nbits 2, step
            // 1 gives 2 and step 2 gives 12, and 12 % 5 is 2.
            int lat_idx = (int) (nums_lat / Math.pow(5, nbits - i));
            int lon_idx = (int) (nums_lon / Math.pow(5, nbits - i));
            // The latitude digit picks the row and the longitude digit picks the column. Digits 2
            // and 2 give index 12.
            int idx = lat_idx % 5 * 5 + lon_idx % 5;
            key = key + alphabet.substring(idx, idx + 1);

            // Parity comes from the whole prefix, not from the digit alone, because lat_idx is not
            // reduced mod 5 here. Prefixes 2 and 2 are both even, so the next step uses the
            // default alphabet.
            switch ((lat_idx % 2) * 10 + (lon_idx % 2)) {
                case 11:
                    alphabet = new StringBuilder(ALPHABET).reverse().toString();
                    break;
                case 1:
                    alphabet = "GHJK2FTWL3DRXM4CQPN5B9876";
                    break;
                case 10:
                    alphabet = "6789B5NPQC4MXRD3LWTF2KJHG";
                    break;
                default:
                    alphabet = ALPHABET;
                    break;
            }
        }
        // Adiciona um caracter de validação
        int partialSum = 0;

        // Each character adds (its position in ALPHABET + 1) times the prime for its position. The
        // result mod 23 means only the first 23 alphabet characters can ever be check characters.
        for (int i = 0; i < nbits; i++)
            partialSum += (ALPHABET.indexOf(key.substring(i, i + 1)) + 1) * primes[i];

        key = key + ALPHABET.substring(partialSum % 23, partialSum % 23 + 1);

        // Formata o código moraqui de acordo com a máscara
        char c;
        int it = 0;
        String formattedKey = "";
        // Each '#' takes the next key character. Other mask characters are copied only while key
        // characters remain. An 8-character key on the default mask gives "XXX-XXXX-X", and the
        // last two '#' are dropped.
        for (int i = 0, len = maskChars.length; i < len; i++) {
            c = maskChars[i];
            if (it < key.length())
                formattedKey = formattedKey + ((c == '#') ? key.charAt(it) : c);

            it += (c == '#') ? 1 : 0;
        }

        return formattedKey;
    }

    /**
     * Expects a code whose check character comes last. After stripping, at most 13 characters fit
     * the 12 weights.
     */
    public static boolean isCheckDigitValid(String code) {
        int[] checkPrimes = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37};
        // Upper-cases the code, then removes every character outside ALPHABET, such as the mask's
        // dashes, before summing.
        code = code.toUpperCase().replaceAll("[^" + ALPHABET + "]+", "");
        int partialSum = 0;
        for (int i = 0; i < code.length() - 1; i++)
            partialSum += (ALPHABET.indexOf(code.toCharArray()[i]) + 1) * checkPrimes[i];

        return ALPHABET.toCharArray()[(partialSum % 23)] == code.toCharArray()[code.length() - 1];
    }

    /**
     * Fetches the list through DataComm, which reports back to the given feedback.
     */
    public static void getMoraquiList(ICommFeedback feedback) {
        DataComm.getMoraquiListByRequester(feedback);
    }
}
