/*
 * Static Italian words and short codes, such as directions, difficulty grades and curve terms,
 * kept as shared fields.
 */
package com.beldarel.andreuccicodrive;

import java.util.Hashtable;

public class VoiceStrings {
    /**
     * The abbrev fields hold short codes, e.g. "D" for right and "S" for left, separate from the
     * full words below.
     */
    public static String abbrevAllungo = "AL";
    public static String abbrevTornante = "T";
    public static String abbrevKm= "K";

    /** Oggetto vuoto */
    public static String emptyText = "";

    /** Oggetti già declinati */
    public static String hairpin = "tornante";
    public static String hairpinWarning = "attenzione tornante";
    public static String veryDifficult = "difficilissima";
    public static String difficult = "difficile";
    public static String medium = "media";
    public static String easy = "facile";
    public static String lengthening = "allungo";
    public static String inSight = "a vista";
    public static String caution = "attenzione";

    public static String rightMasc = "destro";
    public static String right = "destra";
    public static String leftMasc = "sinistro";
    public static String left = "sinistra";

    public static String opens = "apre";
    public static String closes = "chiude";
    public static String longFem = "lunga";
    public static String longMasc = "lungo";
    public static String shortFem = "corta";
    public static String shortMasc = "corto";
    public static String becomes = "diventa";
    public static String with = "con";
    public static String continues = "continua";
    public static String followedBy = "seguita da";
    public static String abbrevLeft = "S";
    public static String abbrevRight = "D";
    public static String abbrevAhead = "AV";
    public static String abbrevAt = "A";
    public static String abbrevLong = "L";
    public static String abbrevCurve = "C";
    public static String abbrevDiv = "DIV";
    public static String abbrevWith = "CON";
    /**
     * Has no initializer, so it is null unless assigned.
     */
    public static String androidB;

    /**
     * The reference is final but the table is not: it starts empty and entries can be added, with
     * Hashtable synchronizing each access.
     */
    public static final Hashtable<String, String> translations = new Hashtable<String, String>();


}
