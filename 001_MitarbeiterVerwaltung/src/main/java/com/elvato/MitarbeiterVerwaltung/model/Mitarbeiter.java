/*
 * Holds one employee's personal, tax, contact, pay, shift and app data as plain fields with
 * getters and setters. Boxed Integer, Double and Boolean fields can be null, which tells "not set"
 * apart from 0 or false; primitive fields always have a value. Nothing here checks or converts
 * values. The JsonIgnore annotation keeps the derived isBuero out of Jackson's property set.
 */
package com.elvato.MitarbeiterVerwaltung.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Ein Mitarbeiter der Firma, wie ihn der Server liefert und speichert.
 */
public class Mitarbeiter {

    /**
     * Primitive, so an object that has not been filled has the number 0.
     */
    private int mitarbeiterNummer;
    private String name;
    private String adresse;
    /**
     * Dates such as this one are stored as text; no format is enforced here.
     */
    private String geburtsdatum;
    private String geburtsort;
    private String ausweisNummer;
    private String sozialversicherungsNr;
    private String steuerId;
    /**
     * Plain int with the default 0; the class does not check its range.
     */
    private int steuerklasse;
    private boolean fuehrerschein;
    private boolean personenbefoerderungsschein;
    private String krankenkasse;
    private int kinder;
    private boolean leistungenJobcenter;
    /**
     * Contact fields are plain text with no format check.
     */
    private String telefon;
    private String email;
    private double gehalt;
    private String standort;
    private String einstellungsDatum;
    /**
     * Boxed, so "no number" can be null, unlike mitarbeiterNummer.
     */
    private Integer standortNr;  // Nr. am Standort.
    /**
     * Because the field starts as true, both constructors produce an active employee until
     * setAktiv(false) is called.
     */
    private boolean aktiv = true;  // false nach einer Kündigung.
    private boolean onlineApp;  // In der Fahrer-App angemeldet.
    private String password;  // PIN der Fahrer-App.
    /**
     * isBuero compares this exactly, including case.
     */
    private String taetigkeit;  // "FAHRER" oder "BUERO"; null zählt als Fahrer.
    private String notizen;
    private String kuendigungDatum;
    private String letzterArbeitstag;
    private String aktuellesFahrzeug;  // Kennzeichen der laufenden Schicht (vom Server).
    private String arbeitsbeginn;  // Beginn der laufenden Schicht (vom Server).
    /**
     * Together with zuschlaege, the boxed type lets a missing value stay null instead of turning
     * into 0 or false.
     */
    private Double stunden;  // Monatliche Stunden; null = nicht gesetzt.
    private Boolean zuschlaege;
    /**
     * The stundenliste fields are nullable in the same way as stunden and zuschlaege.
     */
    private Double stundenlisteStunden;
    private Boolean stundenlisteZuschlaege;
    private String stundenlisteNotiz;
    private Integer urlaubstageJahr;  // 0 oder null = nicht gesetzt.

    /**
     * Needed so the object can be created empty and filled through the setters, which is how
     * Jackson builds objects by default.
     */
    public Mitarbeiter() {
    }

    /**
     * Sets the nineteen core fields in field order. standortNr, aktiv and every field after
     * einstellungsDatum keep their defaults, so aktiv stays true and the boxed fields stay null.
     */
    public Mitarbeiter(int mitarbeiterNummer, String name, String adresse, String geburtsdatum,
                       String geburtsort, String ausweisNummer, String sozialversicherungsNr, String steuerId,
                       int steuerklasse, boolean fuehrerschein, boolean personenbefoerderungsschein, String krankenkasse,
                       int kinder, boolean leistungenJobcenter, String telefon, String email,
                       double gehalt, String standort, String einstellungsDatum) {
        this.mitarbeiterNummer = mitarbeiterNummer;
        this.name = name;
        this.adresse = adresse;
        this.geburtsdatum = geburtsdatum;
        this.geburtsort = geburtsort;
        this.ausweisNummer = ausweisNummer;
        this.sozialversicherungsNr = sozialversicherungsNr;
        this.steuerId = steuerId;
        this.steuerklasse = steuerklasse;
        this.fuehrerschein = fuehrerschein;
        this.personenbefoerderungsschein = personenbefoerderungsschein;
        this.krankenkasse = krankenkasse;
        this.kinder = kinder;
        this.leistungenJobcenter = leistungenJobcenter;
        this.telefon = telefon;
        this.email = email;
        this.gehalt = gehalt;
        this.standort = standort;
        this.einstellungsDatum = einstellungsDatum;
    }

    /**
     * Getters return fields as stored and setters overwrite them without checks. No setter links
     * fields together; for example, setting kuendigungDatum does not change aktiv.
     */
    public int getMitarbeiterNummer() { return mitarbeiterNummer; }
    public void setMitarbeiterNummer(int mitarbeiterNummer) { this.mitarbeiterNummer = mitarbeiterNummer; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAdresse() { return adresse; }
    public void setAdresse(String adresse) { this.adresse = adresse; }
    public String getGeburtsdatum() { return geburtsdatum; }
    public void setGeburtsdatum(String geburtsdatum) { this.geburtsdatum = geburtsdatum; }
    public String getGeburtsort() { return geburtsort; }
    public void setGeburtsort(String geburtsort) { this.geburtsort = geburtsort; }
    public String getAusweisNummer() { return ausweisNummer; }
    public void setAusweisNummer(String ausweisNummer) { this.ausweisNummer = ausweisNummer; }
    public String getSozialversicherungsNr() { return sozialversicherungsNr; }
    public void setSozialversicherungsNr(String sozialversicherungsNr) { this.sozialversicherungsNr = sozialversicherungsNr; }
    public String getSteuerId() { return steuerId; }
    public void setSteuerId(String steuerId) { this.steuerId = steuerId; }
    public int getSteuerklasse() { return steuerklasse; }
    public void setSteuerklasse(int steuerklasse) { this.steuerklasse = steuerklasse; }
    public boolean isFuehrerschein() { return fuehrerschein; }
    public void setFuehrerschein(boolean fuehrerschein) { this.fuehrerschein = fuehrerschein; }
    public boolean isPersonenbefoerderungsschein() { return personenbefoerderungsschein; }
    public void setPersonenbefoerderungsschein(boolean personenbefoerderungsschein) { this.personenbefoerderungsschein = personenbefoerderungsschein; }
    public String getKrankenkasse() { return krankenkasse; }
    public void setKrankenkasse(String krankenkasse) { this.krankenkasse = krankenkasse; }
    public int getKinder() { return kinder; }
    public void setKinder(int kinder) { this.kinder = kinder; }
    public boolean isLeistungenJobcenter() { return leistungenJobcenter; }
    public void setLeistungenJobcenter(boolean leistungenJobcenter) { this.leistungenJobcenter = leistungenJobcenter; }
    public String getTelefon() { return telefon; }
    public void setTelefon(String telefon) { this.telefon = telefon; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public double getGehalt() { return gehalt; }
    public void setGehalt(double gehalt) { this.gehalt = gehalt; }
    public String getStandort() { return standort; }
    public void setStandort(String standort) { this.standort = standort; }
    public String getEinstellungsDatum() { return einstellungsDatum; }
    public void setEinstellungsDatum(String einstellungsDatum) { this.einstellungsDatum = einstellungsDatum; }
    public Integer getStandortNr() { return standortNr; }
    public void setStandortNr(Integer standortNr) { this.standortNr = standortNr; }
    /**
     * Primitive boolean getters use the is prefix, so bean tools see properties named aktiv,
     * onlineApp and so on.
     */
    public boolean isAktiv() { return aktiv; }
    public void setAktiv(boolean aktiv) { this.aktiv = aktiv; }
    public boolean isOnlineApp() { return onlineApp; }
    public void setOnlineApp(boolean onlineApp) { this.onlineApp = onlineApp; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getTaetigkeit() { return taetigkeit; }
    public void setTaetigkeit(String taetigkeit) { this.taetigkeit = taetigkeit; }
    public String getNotizen() { return notizen; }
    public void setNotizen(String notizen) { this.notizen = notizen; }
    public String getKuendigungDatum() { return kuendigungDatum; }
    public void setKuendigungDatum(String kuendigungDatum) { this.kuendigungDatum = kuendigungDatum; }
    public String getLetzterArbeitstag() { return letzterArbeitstag; }
    public void setLetzterArbeitstag(String letzterArbeitstag) { this.letzterArbeitstag = letzterArbeitstag; }
    public String getAktuellesFahrzeug() { return aktuellesFahrzeug; }
    public void setAktuellesFahrzeug(String aktuellesFahrzeug) { this.aktuellesFahrzeug = aktuellesFahrzeug; }
    public String getArbeitsbeginn() { return arbeitsbeginn; }
    public void setArbeitsbeginn(String arbeitsbeginn) { this.arbeitsbeginn = arbeitsbeginn; }
    public Double getStunden() { return stunden; }
    public void setStunden(Double stunden) { this.stunden = stunden; }
    /**
     * Getters for Boolean wrappers use get rather than is, following JavaBeans naming for the
     * boxed type.
     */
    public Boolean getZuschlaege() { return zuschlaege; }
    public void setZuschlaege(Boolean zuschlaege) { this.zuschlaege = zuschlaege; }
    public Double getStundenlisteStunden() { return stundenlisteStunden; }
    public void setStundenlisteStunden(Double stundenlisteStunden) { this.stundenlisteStunden = stundenlisteStunden; }
    public Boolean getStundenlisteZuschlaege() { return stundenlisteZuschlaege; }
    public void setStundenlisteZuschlaege(Boolean stundenlisteZuschlaege) { this.stundenlisteZuschlaege = stundenlisteZuschlaege; }
    public String getStundenlisteNotiz() { return stundenlisteNotiz; }
    public void setStundenlisteNotiz(String stundenlisteNotiz) { this.stundenlisteNotiz = stundenlisteNotiz; }
    /**
     * Returned as stored; treating 0 the same as null is left to callers.
     */
    public Integer getUrlaubstageJahr() { return urlaubstageJahr; }
    public void setUrlaubstageJahr(Integer urlaubstageJahr) { this.urlaubstageJahr = urlaubstageJahr; }

    /**
     * Without JsonIgnore, Jackson would treat this is-getter as a boolean property and write a
     * buero field. Only the exact text BUERO counts; null, FAHRER or a lower-case value all give
     * false.
     */
    @JsonIgnore
    public boolean isBuero() { return "BUERO".equals(taetigkeit); }
}
