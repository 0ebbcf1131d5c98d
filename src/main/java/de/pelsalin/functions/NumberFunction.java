/*
 * Turns a German number written in words into an int. Each number word is replaced by its digits,
 * and the digit tokens are then folded left to right. Values below 100 are added into a running
 * group, values of 100 and up multiply that group, and the group is added to the total once no
 * larger token follows.
 */
package de.pelsalin.functions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NumberFunction {
    /**
     * Order matters because replacements run in insertion order: 'siebzehn' is caught before
     * 'zehn' and 'neunzig' before 'neun', while 'dreizehn' becomes the tokens 3 and 10, which are
     * later summed to 13.
     */
    public static Map<String, Integer> numbers = new LinkedHashMap<String, Integer>();
    public static void fill() {
        numbers.clear();
        numbers.put("milliarden", 1000000000);
        numbers.put("millionen",  1000000);
        numbers.put("tausend", 1000);
        numbers.put("hundert", 100);
        numbers.put("neunzig", 90);
        numbers.put("achtzig", 80);
        numbers.put("siebzig", 70);
        numbers.put("sechzig", 60);
        numbers.put("fünfzig" , 50);
        numbers.put("vierzig", 40);
        numbers.put("dreißig", 30);
        numbers.put("zwanzig" , 20);
        numbers.put("siebzehn", 17);
        numbers.put("sechzehn", 16);
        numbers.put("zwölf", 12);
        numbers.put("elf", 11);
        numbers.put("zehn", 10);
        numbers.put("ein", 1);
        numbers.put("eine", 1);
        numbers.put("null", 0);
        numbers.put("eins", 1);
        numbers.put("zwei", 2);
        numbers.put("drei", 3);
        numbers.put("vier", 4);
        numbers.put("fünf", 5);
        numbers.put("sechs", 6);
        numbers.put("sieben", 7);
        numbers.put("acht", 8);
        numbers.put("neun", 9);
    }

    public static int fromNumberString(String text) {
        if (numbers.size() == 0) {
            fill();
        }
        // With the spaces removed, the only spaces left are the ones each replacement adds after
        // its digits.
        text = StringUtils.stripAccents(text).toLowerCase().replace(" ", "");
        for (Map.Entry<String, Integer> entry : numbers.entrySet()) {
            text = text.replace(StringUtils.stripAccents(entry.getKey()), entry.getValue() + " ");
        }

        // 'hundert' has already been replaced, so only the joining 'und' goes; 'vierundfünfzig'
        // became '4 und50 ' and is now '4 50 '.
        text = text.replace("und", "");
        // Only the digits and the spaces after them remain.
        text = text.replaceAll("[^\\d ]", "");

        int tmp = 0;
        int total = 0;
        // A text without any number word leaves no token and gives 0.
        String[] splits = text.isEmpty() ? new String[0] : text.split(" ");
        // For 'zweitausenddreihundertvierundfünfzig' the tokens are 2 1000 3 100 4 50. tmp goes to
        // 2, then 2000 is flushed; then 3, then 300 is flushed; then 4, then 54 is flushed, for a
        // total of 2354.
        for (int i = 0; i < splits.length; i++) {
            int current = Integer.parseInt(splits[i]);
            int next = i < splits.length - 1 ? Integer.parseInt(splits[i + 1]) : 0;
            if (next < current) {
                boolean higherAvailable = false;
                for (int j = i; j < splits.length; j++) {
                    if (Integer.parseInt(splits[j]) > current) {
                        higherAvailable = true;
                        break;
                    }
                }
                if (higherAvailable == false) {
                    if (current < 100) {
                        tmp += current;
                    } else {
                        tmp = Math.max(tmp, 1) * current;
                    }
                    total += tmp;
                    tmp = 0;
                } else {
                    // A larger token still follows, so the group is kept:
                    // 'dreihundertzwanzigtausend' gives 300, then 320, and 1000 multiplies it to
                    // 320000.
                    tmp = Math.max(tmp, 1) * current;
                }
            } else {
                tmp = current < 100 ? tmp + current : Math.max(tmp, 1) * current;
            }
        }
        return total;
    }
    
    public static String parseSimpleEquation(String equation) {
    	return equation;
    }
}
