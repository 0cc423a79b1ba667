/*
 * Stand-in for the backup framework's version class, which can't be had here: a version name
 * such as "1.0.2" as its numbers.
 */
package com.htc.util.backup;

public class Version {
    private final int[] mNumbers;

    private Version(int[] numbers) {
        mNumbers = numbers;
    }

    public static Version parse(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new Version(numbers);
    }
}
