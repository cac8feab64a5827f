/*
 * Turns one route item, with its difficulty level, direction and total length, into screen text
 * and spoken text. getLevel takes the level from tempLevel first, then overrideLevel, then
 * route.getDifficulty(). baseText writes the item as a compact string of symbol marks: toString
 * swaps those marks for abbreviations and speechText swaps them for VoiceStrings words. shortText,
 * mediumText, longText and verboseText instead build phrases from the three label arrays. Each
 * builder folds in the linked child and next instructions, and formatByMode picks a builder from a
 * numeric mode.
 */
package com.beldarel.andreuccicodrive.guidance;

import com.beldarel.andreuccicodrive.VoiceStrings;

public class RouteInstruction extends RouteItem {

    /**
     * Static, so it applies to every instance: when true, level 10 in baseText always uses the |
     * mark instead of choosing by distance and ratio.
     */
    public static boolean compact = false;
    public RouteInstruction previous;
    public RouteInstruction next;
    /**
     * baseText and detailText recurse into child and next, so the links must not form a cycle.
     */
    public RouteInstruction child;
    public RoutePoint2 link;

    /**
     * -1 means unset; any value of 0 or more replaces the route's difficulty in getLevel unless
     * tempLevel is also set.
     */
    public int overrideLevel = -1;
    public boolean continuous = false;
    public boolean verbose = false;
    /**
     * Set only for the length of one speakText call and reset to -1 afterwards; while set, it wins
     * over overrideLevel.
     */
    public int tempLevel = -1;

    /**
     * Indexed by level 0 to 10, but only levels 0 to 2 have a label, so shortText and mediumText
     * give null for easier levels unless a child or next supplies one.
     */
    String[] shortLabels = {
            VoiceStrings.hairpinWarning, VoiceStrings.veryDifficult, VoiceStrings.difficult,
            null, null, null, null, null, null, null, null
    };
    /**
     * Entry 11 is used only for level 10 when route.getRatio() is below 1.
     */
    String[] longLabels = {
            VoiceStrings.hairpinWarning, VoiceStrings.veryDifficult, VoiceStrings.difficult,
            VoiceStrings.medium, VoiceStrings.medium, VoiceStrings.medium,
            VoiceStrings.easy, VoiceStrings.easy, VoiceStrings.easy, VoiceStrings.easy,
            VoiceStrings.lengthening, VoiceStrings.inSight
    };

    /**
     * Levels 1 to 5 are written as bare digits; entries 10 and 11 hold the same two distance
     * labels as longLabels.
     */
    String[] verboseLabels = {
            VoiceStrings.hairpin, "1", "2", "3", "4", "5",
            VoiceStrings.easy, VoiceStrings.easy, VoiceStrings.easy, VoiceStrings.easy,
            VoiceStrings.lengthening, VoiceStrings.inSight
    };

    public double getRadius() {
        return route.getRadius();
    }

    public double getAngle() {
        return route.getAngle();
    }

    public double getDirection() { return route.getDirection(); }

    public double getDistance() {
        return route.getTotalLength();
    }

    public int getLevel() {
        if (tempLevel > -1) {
            return tempLevel;
        } else if (overrideLevel > -1) {
            return overrideLevel;
        } else {
            return route.getDifficulty();
        }
    }

    /**
     * Modes 0 and 1 both give shortText. Any mode outside 0 to 5, including negative ones, falls
     * through to speakText, the only builder that may lower the level for a sharp angle; plainText
     * ignores the angle.
     */
    public String formatByMode(int mode, double angle) {
        switch (mode) {
            case 1: case 0:
                return shortText(angle);
            case 2:
                return mediumText(angle);
            case 3:
                return longText(angle);
            case 4:
                return verboseText();
            case 5:
                return plainText();
            default:
                return speakText(angle);
        }
    }

    @Override
    public String toString() {
        // Each replace works on the result of the previous one, so any character of a later mark
        // that appears inside an inserted abbreviation would be rewritten too.
        return baseText()
                .replace("*", VoiceStrings.abbrevWith)
                .replace("|", VoiceStrings.abbrevAhead)
                .replace("_", VoiceStrings.abbrevAllungo)
                .replace(">", VoiceStrings.abbrevRight)
                .replace("<", VoiceStrings.abbrevLeft)
                .replace("[", VoiceStrings.abbrevAt)
                .replace("]", VoiceStrings.abbrevKm)
                .replace("#", VoiceStrings.abbrevDiv)
                .replace("+", VoiceStrings.abbrevLong)
                .replace("-", VoiceStrings.abbrevCurve)
                .replace("^", VoiceStrings.abbrevTornante);
    }

    /**
     * Output is a direction mark with the level (< for direction -1, > otherwise), or ^ with the
     * direction for level 0, | or _ with a distance for level 10, and R with a distance for -1.
     * Length + marks follow, then the child joined by ] or [, then the next item joined by # (same
     * direction) or * (opposite).
     */
    public String baseText() {
        String dir;
        String str = "";
        int n = getLevel();
        // A continuing item below level 10 gives only VoiceStrings.continues and its level, with
        // no child or next text.
        if (continuous && (n < 10)) {
            return VoiceStrings.continues + " " + n;
        }

        if (getDirection() == -1) dir = "<";
        else
            dir = ">";

        // Length +/- suffix
        if (this.child == null) switch (n) {
            // Length marks are added only when there is no child, and the thresholds rise with the
            // level: level 3 at distance 70 gets one +, and at 85 it gets + +.
            case 0:
                if      (getDistance() >= 50) str = "+";
                break;
            case 1:
                if      (getDistance() >= 55) str = "+ +";
                else if (getDistance() >= 30) str = "+";
                break;
            case 2:
                if      (getDistance() > 52) str = "+";
                break;
            case 3:
                if      (getDistance() > 80) str = "+ +";
                else if (getDistance() > 60) str = "+";
                break;
            case 4:
            case 5:
                // A level 4 or 5 item shorter than 18 is shown one level easier, so level 5 at
                // distance 15 prints as 6. Only the local n changes; getLevel, which the child
                // tests below use, is not affected.
                if      (getDistance() < 18) n++;
                else if (getDistance() > 120) str = "+ +";
                else if (getDistance() > 90) str = "+";
                break;
            case 6:
                if      (getDistance() > 200)  str = "+ +";
                else if (getDistance() > 120)  str = "+";
                break;
            case 7:
                if      (getDistance() > 200)  str = "+ +";
                else if (getDistance() > 120)  str = "+";
                break;
            default:
        }
        // The distance shown is 70 percent of the length, rounded down to hundreds above 100 and
        // to tens otherwise: a length of 250 gives 175 and then 100, and a length of 100 gives 70.
        double d = getDistance();
        double x = d - 0.3 * d;
        if      (x > 100) x = (int)((Math.floor(x / 100)) * 100);
        else              x = (int)(x / 10) * 10;

        String text;
        // Case order has no effect in a Java switch. default covers every level other than 10, 0
        // and -1, so text is always assigned.
        switch (n) {
            case 10:
                if (compact) {
                    text = "| " + (int)(x);
                } else {
                    // Outside compact mode, | is used only when the rounded distance is at least
                    // 50 and the route ratio is below 1; otherwise the mark is _.
                    if (x >= 50 && route.getRatio() < 1) {
                        text = "| " + (int) (x);
                    } else {
                        text = "_ " + (int) (x);
                    }
                }
                break;
            case 0:
                text = "^" + dir;
                break;
            default:
                text = dir + n;
                break;
            case -1:
                text = "R " + (int) (x);
        }
        // The length marks follow the level text after a space, so an item without marks ends with
        // a trailing space.
        str = text + " " + str;

        if (child != null) {
            // A harder child (lower level) is always appended after ]. A child more than two
            // levels easier is appended after [ only if its level is below 6. A child one or two
            // levels easier, with both levels below 6, adds a bare [ without its text. Equal
            // levels add nothing.
            if      (getLevel() > child.getLevel()) str += " ] " + child.baseText();
            else if (getLevel() < child.getLevel() - 2) {
                if (child.getLevel() < 6) {
                    str += " [ " + child.baseText();
                }
            }
            else if (getLevel() < child.getLevel() &&
                              getLevel() < 6 &&
                              child.getLevel() < 6) {
                str += " [";
            }
        }
        // The next item's full text, with its own child and next, is appended recursively, so the
        // whole chain after this item ends up in one string.
        if (next != null) {
            if (getDirection() == next.getDirection()) str += " # " + next.baseText();
            else                                       str += " * " + next.baseText();
        }
        return str;
    }

    /**
     * Gives the raw factor, angle, radius and distance. K marks a sharper child, A an easier child,
     * DIV a next step in the same direction and CON one in the opposite direction.
     */
    public String detailText() {
        String str = "";
        str += route.getRatio() + " ";
        str += getAngle() + " ";
        str += getRadius() + " ";
        str += getDistance();

        // Equal child and item levels add nothing, as in baseText.
        if (child != null) {
            if      (getLevel() > child.getLevel()) str += " K " + child.detailText();
            else if (getLevel() < child.getLevel()) str += " A " + child.detailText();
        }
        if (next != null) {
            if (getDirection() == next.getDirection()) str += " DIV " + next.detailText();
            else                                       str += " CON " + next.detailText();
        }
        return str;
    }

    /**
     * Only levels 0 to 2 have labels here. The method merges this item, its child and its next
     * item into one short warning and returns null when none of them reaches those levels.
     */
    public String shortText(double angle) {
        int n = getLevel();
        String str;

        // Lower the level by one for angles of 90 or more
        if (angle >= 90 && n < 10 && n > 1) n -= 1;

        // Convert level to label
        str = shortLabels[n];

        // A continuing item returns early only when its own label exists; without one it goes on
        // to the child and next logic below.
        if (continuous && (n < 10) && (str != null)) {
            return VoiceStrings.continues + " " + shortLabels[n];
        }
        // This test uses the unshifted level, so an item at level 10 gives null without looking at
        // its child or next.
        if      (getLevel() == 10) return null;
        else if (this.child != null) {
            int m = this.child.getLevel();
            // For the child and next, only level 3 is shifted by the angle (to 2), unlike the 2 to
            // 9 range applied to this item itself.
            if (m == 3 && angle >= 90) m -= 1;
            String childStr = shortLabels[m];

            // An item with its own label takes the child's label only if the child is harder. The
            // else branch is reached only when this item has no label, and any child label is then
            // used.
            if ((continuous == false) && (str != null)) {
                if ((childStr != null) && (n > m)) {
                    n = m;
                    str = childStr;
                }
            } else {
                if (childStr != null) {
                    n = m;
                    str = childStr;
                }
            }
        }

        if (next != null) {
            int m = next.getLevel();
            if (m == 3 && angle >= 90) m -= 1;
            String nextStr = shortLabels[m];

            // When a label is already set, a missing next label keeps it, and a next item in the
            // opposite direction appends VoiceStrings.followedBy and its label. A next item in the
            // same direction replaces the label only if it is harder: this item at 1 with a
            // same-direction next item at 0 gives the level 0 label.
            if (str != null) {
                if (nextStr == null) {
                    return str;
                }
                if (getDirection() != next.getDirection()) {
                    return str + " " + VoiceStrings.followedBy + " " + nextStr;
                } else if (n <= m) {
                    return str;
                } else {
                    str = nextStr;
                }
            } else {
                // Without a label, a next item in the opposite direction is announced as
                // VoiceStrings.easy followed by its label, and a next item in the same direction
                // gives its label alone.
                if (nextStr == null) return str;

                if (getDirection() != next.getDirection()) {
                    return VoiceStrings.easy + " " + VoiceStrings.followedBy + " " + nextStr;
                }
                str = nextStr;
            }
        }

        return str;
    }

    /**
     * Makes the same choices as shortText but puts a direction word before the label. Level 1 also
     * gets VoiceStrings.caution in front, and level 0 gets the masculine direction word after the
     * label. For levels 0 and 1, any direction other than 1 reads as left.
     */
    public String mediumText(double angle) {
        int n = getLevel();
        String str;

        // Lower the level by one for angles of 90 or more
        if (angle >= 90 && n < 10 && n > 1) n -= 1;

        // Convert level to label
        str = shortLabels[n];

        // Add left/right qualifiers
        if      (n == 0) str = shortLabels[n] + " " +
                (getDirection() == 1 ? VoiceStrings.rightMasc : VoiceStrings.leftMasc);
        else if (n == 1) str = VoiceStrings.caution + " " +
                (getDirection() == 1 ? VoiceStrings.right : VoiceStrings.left) + " " + str;
        else if ((getDirection() != 0) && (str != null))
            str = (getDirection() == 1 ? VoiceStrings.right : VoiceStrings.left) + " " + str;


        // Handle continuous grades
        if (continuous && (n < 10) && (str != null)) {
            // str already carries the direction words here, unlike the bare label shortText
            // returns.
            return VoiceStrings.continues + " " + str;
        }
        if (getLevel() == 10) return null;

        // Prioritize child instructions
        else if (this.child != null) {
            int m = this.child.getLevel();
            if (m == 3 && angle >= 90) m -= 1;
            String childStr;

            // Convert level to label
            childStr = shortLabels[m];

            // The child's label gets a direction word only when it replaces this item's label. In
            // the else branch this item has no label, and the child's bare label is used.
            if ((continuous == false) && (str != null)) {
                if ((childStr != null) && (n > m)) {
                    n = m;

                    // Add left/right qualifiers
                    if (n == 0) childStr = childStr + " " +
                            (this.child.getDirection() == 1 ? VoiceStrings.rightMasc : VoiceStrings.leftMasc);
                    else if (this.child.getDirection() != 0)
                        childStr = (this.child.getDirection() == 1 ?
                                VoiceStrings.right : VoiceStrings.left) + " " + childStr;
                    str = childStr;
                }
            } else {
                if (childStr != null) {
                    n = m;
                    str = childStr;
                }
            }
        }

        // Process next instruction
        if (next != null) {
            int m = next.getLevel();
            if (m == 3 && angle >= 90) m -= 1;
            // The next label carries no direction word in this mode.
            String nextStr = shortLabels[m];

            if (str != null) {
                if (nextStr == null) return str;

                if (getDirection() != next.getDirection())
                    return str + " " + VoiceStrings.followedBy + " " + nextStr;

                else if (n <= m) {
                    return str;
                } else {
                    str = nextStr;
                }
            } else {
                if (nextStr == null) return str;

                if (getDirection() != next.getDirection())
                    return VoiceStrings.easy + " " + VoiceStrings.followedBy + " " + nextStr;
                str = nextStr;
            }
        }
        return str;
    }

    /**
     * Covers every level through longLabels, with a direction word on each label. A harder child
     * is joined with VoiceStrings.becomes, and a next item in the opposite direction is joined
     * with VoiceStrings.followedBy.
     */
    public String longText(double angle) {
        int n = getLevel();
        String str;

        // Lower the level by one for angles of 90 or more
        if (angle >= 90 && n < 10 && n > 1) n -= 1;

        // A continuing item returns at once with its shifted label and ignores its child and next;
        // every level below 10 has an entry in longLabels.
        if ( (continuous) && (n < 10) ) {
            return VoiceStrings.continues + " " + longLabels[n];
        }

        // Convert level to label
        str = longLabels[n];

        // Add left/right qualifiers
        if      (n == 0) str = longLabels[n] + " " +
                (getDirection() == 1 ? VoiceStrings.rightMasc : VoiceStrings.leftMasc);
        else if (n == 1) str = VoiceStrings.caution + " " +
                (getDirection() == 1 ? VoiceStrings.right : VoiceStrings.left) + " " +
                longLabels[n];
        else if (getDirection() != 0)
            str = (getDirection() == 1 ? VoiceStrings.right : VoiceStrings.left) +
                    " " + longLabels[n];

            // Level 10: append the rounded distance
        else if (n == 10) {
            // Reached only when the direction is 0, because any nonzero direction takes the branch
            // above; with a nonzero direction, level 10 reads as the direction word and entry 10
            // without a distance. The rounding is the same as in baseText.
            double d = getDistance();
            double x = d - 0.3 * d;
            if (x > 100) x = (int) ((Math.floor(x / 100)) * 100);
            else       x = (int) (x / 10) * 10;

            // A route ratio below 1 picks entry 11 instead of 10, with the same rounded distance.
            if (route.getRatio() < 1) str = longLabels[11] + " " + (int)(x);
            else               str = longLabels[n] + " " + (int)(x);
        }

        // Prioritize child instructions
        if (this.child != null) {
            int m = this.child.getLevel();
            if (m == 3 && angle >= 90) m -= 1;
            String childStr;

            // Convert level to label
            if      (m == 0) childStr = String.format("%s %s", longLabels[m],
                    (this.child.getDirection() == 1 ? VoiceStrings.rightMasc
                                                    : VoiceStrings.leftMasc));
            else if (this.child.getDirection() != 0) childStr =
                    String.format("%s %s",
                            (this.child.getDirection() == 1 ? VoiceStrings.right
                                                            : VoiceStrings.left), longLabels[m]);
            else                       childStr = longLabels[m];

            // An equal or easier child is dropped. A harder child is joined to the current text
            // with VoiceStrings.becomes, and n then takes the child's level for the comparison
            // with the next item.
            if (str != null) {
                if ((childStr != null) && (n > m)) {
                    str = String.format("%s %s %s", str, VoiceStrings.becomes, childStr);
                    n = m;
                }
            } else {
                if (childStr != null) {
                    str = childStr;
                    n = m;
                }
            }
        }

        if (next != null) {
            int m = next.getLevel();
            if (m == 3 && angle >= 90) m -= 1;
            // The next label always carries a direction word here, and any direction other than 1
            // reads as left.
            String nextStr = String.format("%s %s",
                    (next.getDirection() == 1 ? VoiceStrings.right : VoiceStrings.left),
                    longLabels[m]);

            if (str != null) {
                if (nextStr == null) return str;

                // In the same direction the current text is kept unless the next level is lower
                // (sharper); then the next label replaces it.
                if      (getDirection() != next.getDirection())
                         return String.format("%s %s %s", str, VoiceStrings.followedBy, nextStr);
                else if (n <= m) return str;
                else
                    str = nextStr;
            } else {
                if (nextStr == null) return str;

                // With no own label, a next item in the opposite direction is introduced by
                // VoiceStrings.easy.
                if (getDirection() != next.getDirection())
                         return String.format("%s %s %s", VoiceStrings.easy, VoiceStrings.followedBy, nextStr);
                str = nextStr;
            }
        }

        return str;
    }


    /**
     * Builds the fullest phrase from verboseLabels, with no angle shift and with fixed literal
     * words. Child and next text are appended instead of being chosen between: the child always
     * follows diventa, and the next item follows seguita da when its direction differs, or diventa
     * when it matches.
     */
    public String verboseText() {
        String str = null;
        int n = getLevel();

        if (continuous && (n < 10)) {
            // A continuing item below level 10 gives the literal continua prefix and its label,
            // with no direction word.
            return String.format("continua %s", verboseLabels[n]);
        }

        // Convert index to label
        str = verboseLabels[n];

        // Add left/right qualifiers
        if      (n == 0) str = String.format("%s %s", verboseLabels[n],
                (getDirection() == 1 ? "Destro" : "Sinistro"));
        else if (getDirection() != 0)
            str = String.format("%s %s",
                    (getDirection() == 1 ? "Destra" : "Sinistra"),
                    verboseLabels[n]);

        // Level 10: append the rounded distance
        else if (n == 10) {
            // As in longText, this is reached only when the direction is 0. There is no rounding
            // to tens, so below 100 the value prints through %.0f: a length of 80 gives 56, and a
            // length of 250 gives 100.
            double d = getDistance();
            double x = d - 0.3 * d;
            if (x > 100) x = (int) ((Math.floor(x / 100)) * 100);
            if (route.getRatio() < 1) str = String.format("%s %.0f", verboseLabels[11], x);
            else               str = String.format("%s %.0f", verboseLabels[n], x);
        }

        if (this.child != null) {
            int m = this.child.getLevel();
            String childStr = verboseLabels[m];

            // Convert index to label
            if      (m == 0) childStr = String.format("%s %s", verboseLabels[m],
                   (this.child.getDirection() == 1 ? "Destro" : "Sinistro"));
            else if (this.child.getDirection() != 0)
                     childStr = String.format("%s %s",
                            (this.child.getDirection() == 1 ? "Destra" : "Sinistra"),
                            verboseLabels[m]);

            if (str != null) {
                if (childStr != null) {
                    if (n <= m) {
                        str = String.format("%s diventa %s", str, childStr);
                    } else {
                        str = String.format("%s diventa %s", str, childStr);
                        n = m;
                    }
                }
            } else {
                if (childStr != null) {
                    str = String.format("facile diventa %s", childStr);
                    n = m;
                }
            }
        }

        if (next != null) {
            // Only whether the two directions differ changes the joining word; n and m do not
            // change the wording.
            int m = next.getLevel();
            String nextStr = String.format("%s %s",
                    (next.getDirection() == 1 ? "Destra" : "Sinistra"),
                    verboseLabels[m]);

            if (str != null) {
                if (nextStr != null) {
                    if (getDirection() != next.getDirection())  {
                        str = String.format("%s seguita da %s", str, nextStr);
                    }
                    else if (n <= m) {
                        str = String.format("%s diventa %s", str, nextStr);
                    } else {
                        str = String.format("%s diventa %s", str, nextStr);
                    }
                }
            } else {
                if (nextStr != null) {
                    if (getDirection() != next.getDirection())
                             str = String.format("Facile seguita da %s", nextStr);

                    else     str = String.format("Facile diventa %s", nextStr);
                }
            }
        }

        return str;
    }

    /**
     * Mode 5 text: the spoken form of baseText at the current level, with no angle adjustment.
     */
    public String plainText() {
        return speechText();
    }

    /**
     * For levels 5 to 9 at an angle of 90 or more, tempLevel makes getLevel one step harder for
     * this call only, so level 7 at angle 100 is spoken as 6. The change also holds while baseText
     * compares this item with its child. The tempLevel == -1 test leaves an already set value
     * alone, and the field is reset to -1 before returning.
     */
    public String speakText(double angle) {
        if ((getLevel() >= 5) &&
                (getLevel() < 10) &&
                angle >= 90 &&
                tempLevel == -1)
        {
            tempLevel = getLevel() - 1;
        }

        String speechText = speechText();
        tempLevel = -1;
        return speechText;
    }

    public String speechText() {
        String text = baseText();
        // A leading ^ (level 0) switches the direction, long and short words to their masculine
        // forms for the whole string, including any child or next text joined to it.
        boolean m = (text.startsWith("^"));
        // The replacements run in order on the symbol string, so >3 + becomes VoiceStrings.right
        // between spaces, then 3, then VoiceStrings.longFem.
        return text.replace("|", VoiceStrings.inSight)
                .replace("_", VoiceStrings.lengthening)
                .replace(">", " " + (m ? VoiceStrings.rightMasc : VoiceStrings.right) + " ")
                .replace("<", " " + (m ? VoiceStrings.leftMasc : VoiceStrings.left) + " ")
                .replace("[", VoiceStrings.opens)
                .replace("]", VoiceStrings.closes)
                .replace("#", VoiceStrings.becomes)
                .replace("*", VoiceStrings.abbrevWith)
                .replace("+", (m ? VoiceStrings.longMasc : VoiceStrings.longFem))
                .replace("-", (m ? VoiceStrings.shortMasc : VoiceStrings.shortFem))
                .replace("^", VoiceStrings.hairpin)
                .replace("!", VoiceStrings.caution);
    }
}
