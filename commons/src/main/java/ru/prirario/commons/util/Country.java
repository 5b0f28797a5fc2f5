/*
 * Mutable holder for an ISO 3166-1 country record. Each setter returns this, so all fields can be
 * set in one chained expression.
 */
package ru.prirario.commons.util;

import java.util.List;

/**
 * Страна из классификатора ISO 3166-1.
 */
public class Country {

    private String name;
    /**
     * Stored as given, not copied, so later changes to the caller's list show through.
     */
    private List<String> alternativeNames;
    private String alpha2;
    private String alpha3;
    private String countryCode;

    public String getName() {
        return name;
    }

    public Country setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getAlternativeNames() {
        return alternativeNames;
    }

    public Country setAlternativeNames(List<String> alternativeNames) {
        this.alternativeNames = alternativeNames;
        return this;
    }

    public String getAlpha2() {
        return alpha2;
    }

    public Country setAlpha2(String alpha2) {
        this.alpha2 = alpha2;
        return this;
    }

    public String getAlpha3() {
        return alpha3;
    }

    public Country setAlpha3(String alpha3) {
        this.alpha3 = alpha3;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Country setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    @Override
    public String toString() {
        // alternativeNames is left out, so countries that differ only in that list print the same.
        return "Country{" +
                "name='" + name + '\'' +
                ", alpha2='" + alpha2 + '\'' +
                ", alpha3='" + alpha3 + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
