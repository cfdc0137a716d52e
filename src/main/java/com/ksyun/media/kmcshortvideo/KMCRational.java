/*
 * Holds a fraction as a public integer numerator and denominator.
 */
package com.ksyun.media.kmcshortvideo;

public class KMCRational {
    public int num;
    public int den;

    public KMCRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
