package com.pelsavik.redeem.model;

/**
 Represents a country offered in the countries pickers.
 The code is the ISO 3166 alpha-3 code that is sent to the server (for example "ITA"),
 the name is the country name in the device language.
 */
public class Country {

    private final String name;
    private final String code;

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    // gets/sets

    /**
     @return The String name of the country in the device language
     */
    public String getName() { return name; }

    /**
     @return The String ISO 3166 alpha-3 code of the country
     */
    public String getCode() { return code; }
}
