/*
 * Holds a term's brand, number and description, set once in the constructor and read through
 * getters, with no setters to change them later.
 */
package ru.synovia.formycar.fragment;

public class TermItem {

    private String term_brand;
    private String term_number;
    private String term_descr;

    public TermItem(String term_brand, String term_number, String term_descr) {
        this.term_brand = term_brand;
        this.term_number = term_number;
        this.term_descr = term_descr;
    }

    public String getTerm_brand() {
        return term_brand;
    }

    public String getTerm_number() {
        return term_number;
    }

    public String getTerm_descr() {
        return term_descr;
    }
}
