/*
 * Turns an ordered route of RouteSegment pieces into RouteInstruction notes for turns and
 * straights. buildNotes runs five stages in a fixed order. Segments longer than 18 are cut.
 * Consecutive pieces are grouped into TrackSection series by turn direction, and sections are
 * merged by length and difficulty rules. Sections then become notes that are merged, paired
 * through next or child links, or kept apart. A last pass splits long notes, bundles runs of
 * similar turns and flags notes as removed. The tables are length thresholds looked up by a
 * section's difficulty or a note's level. Sections, their point and angle lists and the segments'
 * link fields are changed in place as they pass down the stages, and the static appContext is what
 * the last stage passes to VerifiedNoteDatabase.
 */
package com.beldarel.andreuccicodrive.guidance;

import android.content.Context;
import android.util.Log;

import com.beldarel.andreuccicodrive.util.ItemList;

import java.util.ArrayList;
import java.util.Stack;

public class NoteMaker {
    /**
     * Length limit for the section before a short straight when mergeSegments joins that section,
     * the straight and a following same-way bend; it is read with the earlier section's
     * difficulty. It has ten entries, for difficulties 0 to 9.
     */
    int[] maxLengths = new int[]{25,25,25,35,35,45,50,75,75,110};
    /**
     * Minimum lengths by level. mergeSegments treats a turning neighbour shorter than its entry as
     * absorbable, groupNotes pairs a next note only when that section is longer than its entry,
     * and verifyNotes may drop a turning note shorter than its entry.
     */
    double[] minSlopes = new double[]{12,13.5,13.5,13.5,10,12.5,11,11,24,24,0};
    /**
     * Short-section caps by difficulty for the second pass of mergeSegments: sections under their
     * cap can be flattened into one chord or swallowed by a long straight. For example a
     * difficulty-6 bend counts as short below 15.
     */
    double[] lengthCaps = new double[]{8,8,8,17,15.5,15,15,15,19,19,15};
    int[] heightLevels = new int[]{19,19,19,17,14,12,13,13,14,14};
    int[] gradeLevels = new int[]{19,19,19,17,14,14,14,14,14,14};
    /**
     * All two-dimensional tables here are read as table[earlier level][later level]. This one caps
     * the earlier section's own length when two same-way sections, or two notes, are merged; a
     * zero entry makes that test fail for any non-negative length, so such level pairs never merge
     * through it.
     */
    int[][] spanTable = {
            {18,18,18,18,18,18,18,18,0,0,0},
            {18,18,18,18,18,18,18,18,0,0,0},
            {18,17,17,17,17,17,17,17,0,0,0},
            {18,18,18,25,26,30,30,30,0,0,0},
            {18,18,20,26,25,25,30,42,0,0,0},
            {18,18,18,18,20,30,30,42,0,0,0},
            {18,18,22,22,24,30,50,50,60,70,0},
            {18,18,22,30,30,42,65,65,65,70,0},
            {0,0,0,0,0,0,65,65,99,99,0},
            {0,0,0,0,0,0,65,70,99,99,0},
            {0,0,0,0,0,0,0,0,0,0,0}
    };
    /**
     * Cap on the combined length of two consecutive same-way sections for merging them outright in
     * groupNotes, and for the right half of a split note absorbing the next note in verifyNotes.
     * For levels 5 and 5 the cap is 65, so lengths 30 and 30 merge.
     */
    int[][] extraSpanTable = {
            {0,65,65,65,55,45,40,40,0,0,0},
            {65,65,65,65,55,40,43,43,40,40,0},
            {65,65,65,61,45,40,40,50,55,55,0},
            {55,55,61,50,50,45,45,55,40,40,0},
            {45,45,45,45,54,50,55,80,40,40,0},
            {40,43,56,56,62,65,60,95,100,100,0},
            {40,43,56,56,66,80,80,100,130,130,0},
            {40,43,56,56,66,50,100,130,130,130,0},
            {40,43,56,56,76,76,100,130,130,130,0},
            {40,43,56,56,76,76,100,130,130,130,0},
            {0,0,0,0,0,0,0,0,0,0,0}
    };

    /**
     * Upper bound on the current note's distance for groupNotes to try merging or pairing it with
     * the next note; at or above it the next note is simply appended.
     */
    int[][] pairTable = {
            {30,34,34,34,45,45,45,45,0,45,0},
            {34,34,34,34,45,45,45,45,0,0,0},
            {34,34,34,32,45,45,45,45,0,0,0},
            {34,34,32,40,45,55,55,55,55,55,45},
            {45,32,32,40,45,55,55,65,65,65,45},
            {45,32,32,40,45,45,55,65,65,65,45},
            {45,32,32,40,45,45,15,15,15,15,15},
            {45,32,32,40,45,45,15,15,15,15,15},
            {0,0,0,40,45,45,15,15,15,15,15},
            {0,0,0,40,45,45,15,15,15,15,15},
            {0,0,0,0,0,0,0,0,0,0,0}
    };

    /**
     * Second junction limit in groupNotes. It is checked only when the junction is not under the
     * tolerances entry, and only for a note with no previous link and a level below 6. Where a
     * cell here does not exceed the matching tolerances cell, this tier never applies.
     */
    int[][] shortTable = {
            {15,15,15,15,15,15,15,15,15,15,0},
            {15,15,15,15,15,15,15,15,15,15,0},
            {15,15,16,16,16,16,16,16,16,16,0},
            {15,15,16,20,20,20,20,20,20,20,0},
            {15,15,16,20,22,22,22,22,22,22,0},
            {15,15,20,22,22,22,22,22,22,22,0},
            {15,15,16,22,22,22,22,22,22,22,0},
            {15,15,16,22,22,22,22,22,22,22,0},
            {15,15,16,22,22,22,22,22,22,22,0},
            {15,15,16,22,22,22,22,22,22,22,0},
            {0,0,0,0,0,0,0,0,0,0,0}
    };

    /**
     * First junction limit in groupNotes. A junction shorter than the entry lets the sections on
     * both sides be treated as neighbours: levels are eased for opposite turns, and for same-way
     * turns the three parts merge or the notes pair.
     */
    double[][] tolerances = new double[][]{
            {15,15,15,15,15,15,15,15,15,15,0},
            {15,15,15,15,15,15,15,15,15,15,0},
            {15,15,16,16,16,16,16,16,16,16,0},
            {15,15,16,16,16.5,22,22,22,22,22,0},
            {15,15,16,16.5,16.5,24,27,18.5,24,24,0},
            {15,15,15,15,26,40,42,40,40,40,0},
            {15,15,16,18,35,42,50,50,50,50,0},
            {15,15,16,19.5,42,42,65,75,85,85,0},
            {15,15,16,22,43,45,65,85,85,85,0},
            {15,15,16,22,43,45,65,85,85,85,0},
            {0,0,0,0,0,0,0,0,0,0,0}
    };

     /**
      * Junctions, the sections of difficulty 10 or more between two lower ones, that are shorter
      * than the entry are folded into one of the sections around them instead of being handled as
      * a junction. Unlike the other tables its last row is not zero.
      */
     int[][] mergeTable = new int[][]{
            {8,8,8,8,8,8,8,8,8,8,0},
            {8,9,9,9,9,9,9,9,9,9,0},
            {8,9,10,10,10,10,10,10,10,10,0},
            {8,9,10,12,12,12,12,12,12,12,0},
            {8,9,10,12,15,15,15,15,15,15,0},
            {8,9,10,12,15,20,20,20,20,20,0},
            {8,9,10,12,15,20,30,40,40,40,0},
            {8,9,10,12,15,20,30,40,40,40,0},
            {8,9,10,12,15,20,30,40,40,40,0},
            {8,9,10,12,15,20,30,40,40,40,0},
            {8,9,10,12,15,20,30,40,40,40,0},
    };

    /**
     * Cap on the summed distances of two consecutive same-way notes of different levels for
     * merging them in groupNotes. Row 0 and rows 8 to 10 are zero, so a current note at those
     * levels never merges this way.
     */
    int[][] runTable = new int[][]{
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,54,54,45,43,43,40,9,9,0},
            {0,54,52,52,43,10,10,10,0,0,0},
            {0,54,52,43,43,43,43,35,0,0,0},
            {0,45,43,43,40,35,35,35,0,0,0},
            {0,40,43,43,40,35,35,35,0,0,0},
            {0,40,43,43,40,35,30,35,0,0,0},
            {0,40,43,43,40,35,30,35,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
    };

    int[][] outerTable = new int[][]{
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,52,52,52,52,0,0,0,0,0},
            {0,0,52,70,76,76,0,0,0,0,0},
            {0,0,70,76,76,76,0,0,0,0,0},
            {0,0,70,76,76,76,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0},
    };

    /**
     * Longest straight note, by the level of the turn before it, that scanRunEnd lets sit inside a
     * run of similar turns; after a level-5 turn a straight under 60 keeps the run going.
     */
    int[] runLengths = new int[]{0,0,0,30,49,60,90,100,120,120,120};
    /**
     * By level: the combined length under which two same-level, same-way sections merge in
     * mergeSegments, and the distance over which verifyNotes cuts a note in two. A level-1 note of
     * 80 is over 75, so it is split.
     */
    int[] maxRunGaps = new int[]{1000,75,70,70,90,10000,10000,10000,10000,10000,10000};

    /**
     * Straight notes shorter than this are flagged removed by verifyNotes. It is public and
     * static, so a change affects every NoteMaker.
     */
    public static int minRunLength = 100;

    /**
     * Combined-length limits, by the first section's difficulty, for folding two opposite bends in
     * the second pass of mergeSegments. Pairs under spanLimitsA also need the right surroundings,
     * a long straight before them, while pairs under spanLimitsB qualify on length alone.
     */
    private static int[] spanLimitsA = new int[] {30,35,35,46,46,46,46,46,46,46,46};
    private static int[] spanLimitsB = new int[] {30,30,30,36,36,36,36,36,36,36,36};



    /**
     * Notes from the latest buildNotes call, the same list that call returns.
     */
    public ItemList<RouteInstruction> resultNotes;
    /**
     * Shared by all instances; verifyNotes passes it to VerifiedNoteDatabase when that database
     * exists.
     */
    public static Context appContext;
    /**
     * Segments after cutting, kept from the latest buildNotes call; later stages may change the
     * link fields of the segments it holds.
     */
    public ItemList<RouteSegment> splitPoints;

    public LogFile logFile;

    public NoteMaker() {
        // The log is the one handed out by LogFile.getInstance; buildNotes calls deleteLog on it
        // at the start of every run.
        logFile = LogFile.getInstance();
    }



    /**
     * Each stage takes the previous one's output. mergeSegments and groupNotes change the sections
     * they are given, and segments are shared between stages, so an intermediate list no longer
     * reflects its own stage once a later stage has run.
     */
    public ItemList<RouteInstruction> buildNotes(ItemList<RouteSegment> segments) {

        logFile.deleteLog();
        splitPoints = splitLongPoints(segments);

        ItemList<TrackSection> initSections = buildSegments(splitPoints);
        ItemList<TrackSection> mergedSections = mergeSegments(initSections);

        ItemList<RouteInstruction> initNotes = groupNotes(mergedSections);

        // verifyNotes marks dropped notes with removed instead of taking them out, apart from a
        // note absorbed into a split half, so users of the result must check that flag.
        resultNotes = verifyNotes(initNotes);

        return resultNotes;
    }

    /**
     * Cuts every segment longer than 18. Above 36 an 18-long head is asked of extendBy, otherwise
     * half the length, and the remainder is checked again. A 50-long segment gives a head of 18
     * and a remainder of 32, which is then halved to 16 and 16. A segment of 30 gives 15 and 15,
     * and exactly 36 gives 18 and 18, since 36/18 is not more than 2.
     */
    private ItemList<RouteSegment> splitLongPoints(ItemList<RouteSegment> segments) {
        // An empty list is returned as it is, not as a new list.
        if (segments.size() < 1) {
            return segments;
        }
        // Cuts are made in this list; entries keep their order, each cut segment replaced by its
        // head followed by its remainder.
        ItemList<RouteSegment> output = new ItemList<RouteSegment>(segments);

        // Remainder left by the most recent cut; when a later cut happens, its head is linked back
        // to this segment.
        RouteSegment lastStart = null;
        int ind = 0;
        while (ind < output.size()) {  // check segments for >18; the second half is checked again
            RouteSegment split = output.get(ind);
            RouteSegment firstHalf = null;
            if (split.length > 18) {
                // Segments over 36, more than two lengths of 18, lose an 18-long head; those
                // between 18 and 36 are halved, so both pieces fall between 9 and 18.
                if (split.length / 18.0 > 2) {
                    firstHalf = split.extendBy(18);
                } else {
                    firstHalf = split.extendBy(split.length / 2.0);
                }
                // The remainder runs from the head's end to the original end, so head and
                // remainder together cover the original segment.
                RouteSegment newSplit = new RouteSegment(firstHalf.end, split.end);
                output.set(ind, firstHalf);
                ind++;
                // In these links previousSegment points to the piece that follows in the list and
                // nextSegment to the one before it, the same way buildSegments and mergeSegments
                // set them.
                if (lastStart != null) {
                    lastStart.previousSegment = firstHalf;
                    firstHalf.nextSegment = lastStart;
                }
                firstHalf.previousSegment = newSplit;
                newSplit.nextSegment = firstHalf;
                newSplit.previousSegment = split.previousSegment;
                lastStart = newSplit;
                // ind already points past the head, so the remainder lands right after it;
                // continue skips the increment below, so the next pass looks at the remainder.
                output.add(ind, newSplit);
                continue;
            }
            ind++;
        }
        return output;
    }

    /**
     * Groups consecutive segments into sections that turn one way (+1, -1 or 0). At each change of
     * direction, the last segment of the series is cut in two: the first part ends the old section
     * and the rest starts the new one. The input must hold at least one segment, because popping
     * an empty Stack throws. The angles lists hold the turn angles from angleBetween.
     */
    private ItemList<TrackSection> buildSegments(ArrayList<RouteSegment> segments0) { // build initial segments
        // Pushed in reverse so pop yields the segments in route order; a segment can be pushed
        // back to be read again after a split.
        Stack<RouteSegment> segments = new Stack<RouteSegment>();
        for (int i = segments0.size()-1; i>=0; i--) {
            segments.push(segments0.get(i));
        }
        RouteSegment firstRoutePoint = null;
        RouteSegment a = null;  // last point of the current series
        RouteSegment b = null;
        RouteSegment c = null;
        firstRoutePoint = segments.pop();
        a = firstRoutePoint;
        ItemList<RouteSegment> points = new ItemList<RouteSegment>();
        ItemList<Double> angles = new ItemList<Double>();
        ItemList<TrackSection> initialSections = new ItemList<TrackSection>();
        points.add(a);
        int direction = 0;
        // Both start at 0, so the route always opens with a straight series, and the first turn
        // found closes that series.
        int lastDirection = 0;
        int index = 0;
        while (segments.size() > 0) {  // compute turn angle to the next point
            b = segments.pop();
            // lastDirection is passed so that a turn close to a right angle, whose slope-based
            // sign is ambiguous, is negated when the series being built turns -1.
            double rad = angleBetween(a, b, lastDirection);
            if (rad > 0) direction = 1;
            else if (rad < 0) direction = -1;
            else direction = 0;


            if (direction == lastDirection) {  //if same turning direction, add next to list
                points.add(b);
                // Only turning steps record an angle, so a straight series keeps an empty angles
                // list.
                if (direction != 0) angles.add(new Double(rad));
                a = b;
            } else { //direction changed - split last segment in 2 and start a new series
                c = points.last();

                // Share of the last segment kept by the closing series. Leaving a straight keeps
                // 0.3 of it there and moves the rest into the new turn. Entering a straight keeps
                // 0.7 in the turn when the turn has two points, else 0.9. Between opposite turns
                // it is cut in half. For a 10-long segment after a straight, the straight keeps a
                // piece asked at 3.
                double ratio = 0.5d;
                if (lastDirection == 0) ratio = 0.3d;
                else if (direction == 0) ratio = points.size() == 2 ? 0.7d : 0.9d;
                RouteSegment firstPart = c.extendBy(c.length*ratio);
                // The new series starts with the rest of the cut segment, from the first part's
                // end to the old end.
                a = new RouteSegment(firstPart.end, c.end);

                points.set(points.count() - 1, firstPart);  // modify last point of existing series
                // Links are redirected: the segment before c now points forward to firstPart, and
                // the new piece points back to firstPart and forward to b.
                if (c.nextSegment != null) c.nextSegment.previousSegment = firstPart;
                a.nextSegment = firstPart;
                a.previousSegment = b;

                // b goes back on the stack, so the next pass measures it against the new piece
                // with the new lastDirection and normally adds it to the new series.
                segments.push(b);

                TrackSection newSec = new TrackSection();
                // Sections are numbered in the order they are closed, starting at 0.
                newSec.index = index++;
                newSec.points = points;
                newSec.angles = angles;
                initialSections.add(newSec); // add segment to output list
                lastDirection = direction;
                // Fresh lists are made for the next series, so no two sections built here share
                // point or angle lists.
                angles = new ItemList<Double>();
                points = new ItemList<RouteSegment>();
                points.add(a);
            }
        }
        TrackSection lastSec = new TrackSection(); // the series still being built ends the route
        lastSec.index = index;
        lastSec.points = points;
        lastSec.angles = angles;
        initialSections.add(lastSec);
        return initialSections;
    }

    /**
     * Merges sections in two passes. The first walks the input with up to two sections of
     * lookahead and links previous and next. It folds short bend clusters and short straights into
     * neighbours and collects the survivors in finalSecs. The second walks finalSecs keeping one
     * open section, trackA, which absorbs later sections, is replaced by straight chords, or is
     * closed into output when the next section takes over. Sections are changed in place, and i is
     * advanced past each section another one has absorbed.
     */
    public ItemList<TrackSection> mergeSegments(ItemList<TrackSection> initSecs) {
        // Receives each section of the second pass when it is closed; the last open one is added
        // after the loop.
        ItemList<TrackSection> output = new ItemList<TrackSection>();
        TrackSection currentTrack = initSecs.first();
        ItemList<TrackSection> finalSecs = new ItemList<TrackSection>();
        // The first section is always kept; it becomes the first trackA of the second pass.
        finalSecs.append(currentTrack);
        for (int i = 1; i < initSecs.count(); i++) {
            TrackSection nextTrack = initSecs.itemAt(i);
            nextTrack.previous = currentTrack;
            currentTrack.next = nextTrack;
            TrackSection neighborTrack;
            // Lookahead of one and two sections; each is null when the list ends before it.
            if (i < initSecs.count()-1) {
                neighborTrack = initSecs.itemAt(i+1);
            } else {
                neighborTrack = null;
            }
            TrackSection nextTrack2;
            if (i < initSecs.count()-2) {
                nextTrack2 = initSecs.itemAt(i+2);
            } else {
                nextTrack2 = null;
            }

            // Example for the rule below: bends of 12, 14 and 15 that turn right, left, right are
            // each under 21 and total 41, under 45, so they become one section.
            if (nextTrack2 != null && neighborTrack != null && nextTrack.getDirection() != 0 && nextTrack.getDirection() == nextTrack2.getDirection() && neighborTrack.getDirection() != 0 && nextTrack.getDirection() != neighborTrack.getDirection() && nextTrack.getTotalLength() + neighborTrack.getTotalLength() + nextTrack2.getTotalLength() < 45 &&
                    nextTrack.getTotalLength() < 21 && neighborTrack.getTotalLength() < 21 && nextTrack2.getTotalLength() < 21) {

                // three short bends turning back and forth are merged into one section

                nextTrack.points.append(neighborTrack.points);
                nextTrack.points.append(nextTrack2.points);
                // Angles are cleared and all points kept; i += 2 means neither absorbed section is
                // visited again or placed in finalSecs.
                nextTrack.angles.reset();
                nextTrack.completed = true;
                i += 2;

            } else if (neighborTrack != null && nextTrack.getDirection() != 0 && neighborTrack.getDirection() != 0 && nextTrack.getDirection() != neighborTrack.getDirection() && nextTrack.getTotalLength() + neighborTrack.getTotalLength() < 25 &&
                    nextTrack.getTotalLength() < 15 && neighborTrack.getTotalLength() < 15) {//straightening
                // Two opposite bends, each under 15 and together under 25, become a single chord
                // from nextTrack's start to neighborTrack's end. nextTrack's angles list is left
                // as it was, and i++ passes over neighborTrack.
                RouteSegment firstPoint = nextTrack.points.first();
                RouteSegment lastPoint = neighborTrack.points.last();
                if (lastPoint != null && firstPoint != null) {
                    // The chord takes the outer links: the segment before firstPoint points
                    // forward to it, and it points forward to whatever lastPoint pointed to.
                    RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                    if (firstPoint.nextSegment != null) {
                        firstPoint.nextSegment.previousSegment = newPoint;
                    }
                    newPoint.previousSegment = lastPoint.previousSegment;
                    nextTrack.points.reset();
                    nextTrack.points.append(newPoint);
                    nextTrack.completed = true;
                }
                i++;

            } else if (nextTrack.getTotalLength() < 10 && nextTrack.getDirection() != 0 && nextTrack.getRatio() < 1) {
                // A bend under 10 with getRatio() below 1. When the neighbour is a turning section
                // under its minSlopes entry, the section after it is joined too if it is also
                // turning and under its own entry; otherwise the bend and the neighbour become one
                // chord. Neither case compares turn directions.
                if (neighborTrack != null && neighborTrack.getTotalLength() < minSlopes[neighborTrack.getDifficulty()] && neighborTrack.getDirection() != 0) {
                    if (nextTrack2 != null && nextTrack2.getTotalLength() < minSlopes[nextTrack2.getDifficulty()] && nextTrack2.getDirection() != 0) {
                        nextTrack.points.append(neighborTrack.points);
                        nextTrack.points.append(nextTrack2.points);
                        nextTrack.angles.reset();
                        nextTrack.completed = true;
                        i += 2;
                    } else {
                        RouteSegment firstPoint = nextTrack.points.first();
                        RouteSegment lastPoint = neighborTrack.points.last();
                        if (lastPoint != null && firstPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            nextTrack.points.reset();
                            nextTrack.points.append(newPoint);
                            nextTrack.completed = true;
                        }
                        i++;
                    }
                } else if (neighborTrack == null || neighborTrack.getDirection() != 0 || neighborTrack.getTotalLength() > 10 ) {
                    // Reached when the neighbour is missing, turning but not short, or longer than
                    // 10; the bend alone becomes a chord with no angles. A straight neighbour of
                    // 10 or less leaves the bend as it is.
                    RouteSegment firstPoint = nextTrack.points.first();
                    RouteSegment lastPoint = nextTrack.points.last();
                    if (lastPoint != null && firstPoint != null) {
                        RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                        if (firstPoint.nextSegment != null) {
                            firstPoint.nextSegment.previousSegment = newPoint;
                        }
                        newPoint.previousSegment = lastPoint.previousSegment;
                        nextTrack.points.reset();
                        nextTrack.angles.reset();
                        nextTrack.points.append(newPoint);
                        nextTrack.completed = true;
                    }

                }
            }

            // consolidate short straights with a neighbouring section
            if (nextTrack.getTotalLength() < 8 && nextTrack.getDirection() == 0) {

                // Runs after the rules above, on nextTrack as they left it. Example: a 6-long
                // straight lies between a level-4 bend of 30 and a same-way level-5 bend; 30 is
                // under maxLengths[4], which is 35, so all three join the first bend.
                nextTrack.angles.reset();
                nextTrack.completed = true;

                // The rules above already moved i past absorbed sections, so followIndex names the
                // first section not yet taken.
                int followIndex = i + 1;
                if (followIndex < initSecs.count()) {  //retro merge
                    TrackSection followTrack = initSecs.itemAt(followIndex);
                    TrackSection previousTrack = nextTrack.previous;
                    if (previousTrack.getDirection() == followTrack.getDirection() && followTrack.getDirection() != 0 && previousTrack.getTotalLength() < maxLengths[previousTrack.getDifficulty()] && followTrack.getDifficulty() > 3) {
                        RouteSegment previousLastPoint = previousTrack.points.last();
                        RouteSegment currentFirstPoint = nextTrack.points.first();
                        if (currentFirstPoint != null && previousLastPoint != null) {
                            // Each join adds the angle between the last piece of one part and the
                            // first piece of the next, skipped when angleBetween returns exactly
                            // 0.
                            double rad = angleBetween(previousLastPoint, currentFirstPoint, 0);
                            if (rad!=0) previousTrack.angles.append(new Double(rad));
                        }

                        previousTrack.points.append(nextTrack.points);
                        previousTrack.angles.append(nextTrack.angles);
                        previousTrack.completed = true;
                        RouteSegment currentLastPoint = previousTrack.points.last();
                        RouteSegment followFirstPoint = followTrack.points.first();
                        previousTrack.points.append(followTrack.points);
                        if (followFirstPoint != null && currentLastPoint != null) {
                            double rad = angleBetween(currentLastPoint, followFirstPoint, 0);
                            if (rad!=0) previousTrack.angles.append(new Double(rad));
                        }
                        previousTrack.angles.append(followTrack.angles);

                        // previousTrack stays current and is already in finalSecs; setting i to
                        // followIndex lets the loop increment step past followTrack, which is
                        // never added.
                        currentTrack = previousTrack;
                        i = followIndex;
                        continue;
                    }
                    // Otherwise the straight goes to one side: previousTrack takes it when it is
                    // harder than followTrack and followTrack is below 9, else followTrack takes
                    // it at its front.
                    if (previousTrack.getDifficulty() > followTrack.getDifficulty() && followTrack.getDifficulty() < 9) {
                        if (previousTrack.getDirection() == 0) {
                            // A straight previousTrack and the short straight become one chord
                            // from the former's start to the latter's end.
                            RouteSegment firstPoint = previousTrack.points.first();
                            RouteSegment lastPoint = nextTrack.points.last();
                            if (lastPoint != null && firstPoint != null) {
                                RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                                previousTrack.points.reset();
                                previousTrack.points.append(newPoint);
                            }
                        } else {
                            previousTrack.points.append(nextTrack.points);
                        }
                        previousTrack.completed = true;

                    } else {
                        // The straight's lists receive followTrack's entries and are then handed
                        // to followTrack, so followTrack now begins with the straight.
                        ItemList<RouteSegment> joinedPoints = nextTrack.points;
                        joinedPoints.append(followTrack.points);
                        followTrack.points = joinedPoints;
                        ItemList<Double> joinedAngles = nextTrack.angles;
                        joinedAngles.append(followTrack.angles);
                        followTrack.angles = joinedAngles;
                        followTrack.completed = true;
                    }
                    // The short straight itself is not added to finalSecs; currentTrack stays on
                    // previousTrack, so the next pass links previousTrack to the section that
                    // comes next.
                    currentTrack = previousTrack;
                    continue;
                }
                // A short straight that ends the list has no followTrack and is kept as it is.
                finalSecs.append(nextTrack);
            } else finalSecs.append(nextTrack);

            currentTrack = nextTrack;
        }

        // pair slopes and other merges
        TrackSection trackA = finalSecs.first();
        // trackA is the open section. Each branch either grows or rewrites it and keeps it open,
        // or closes it by setting its next, appending it to output and making trackB the open one.
        TrackSection trackB = null;
        for (int i = 1; i < finalSecs.count(); i++) {
            trackB = finalSecs.itemAt(i);
            int currentLevel = trackA.getDifficulty();
            int nextLevel = trackB.getDifficulty();
            // Because && binds tighter than ||, this merges when A and B turn the same way and
            // either share a difficulty with a combined length under maxRunGaps[B] or A is under
            // spanTable[A][B]. It also merges whenever B has difficulty 7 and is under 10,
            // whichever way B turns. Example: two right bends of difficulty 4, of 40 and 45, total
            // 85, under 90, and merge.
            if (trackA.getDirection() == trackB.getDirection() && ((trackA.getDifficulty() == trackB.getDifficulty() && (trackA.getTotalLength() + trackB.getTotalLength() < maxRunGaps[trackB.getDifficulty()])) || trackA.getTotalLength() < spanTable[currentLevel][nextLevel]) || trackB.getDifficulty() == 7 && trackB.getTotalLength() < 10) {

                RouteSegment currentLastPoint = trackA.points.last();
                RouteSegment nextFirstPoint = trackB.points.first();
                trackA.points.append(trackB.points);

                trackA.completed = true;

                if (nextFirstPoint != null && currentLastPoint != null) {
                    double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                    if (rad!=0) trackA.angles.append(new Double(rad));
                }

                trackA.angles.append(trackB.angles);
                // B is skipped over in the links; A stays open, so more sections can still join
                // it.
                if (trackB.next != null) {
                    trackB.next.previous = trackA;
                } else {
                    Log.d("NoteMaker", "currentTrack.nextTrack is null");
                }

                trackA.next = trackB.next;
            } else if (trackA.previous != null && trackB.next != null && (trackA.getDirection() != trackB.getDirection() && trackA.getDirection() != 0 && trackB.getDirection () != 0) && ((trackA.getTotalLength() + trackB.getTotalLength() < spanLimitsA[trackA.getDifficulty()]) && (trackA.previous.getDirection() == 0) && (trackA.previous.getTotalLength() > 20) && ((trackB.next.getDirection() == 0) || (trackB.next.getDirection() != trackB.getDirection()) && ((trackB.next.getTotalLength() + trackB.getTotalLength()) < spanLimitsA[trackA.getDifficulty()]))|| (trackA.getTotalLength() + trackB.getTotalLength() <  spanLimitsB[trackA.getDifficulty()])))
            {
                // Reached for opposite bends A and B with sections on both sides. Their combined
                // length must be under spanLimitsB[A], or under spanLimitsA[A] with a straight
                // longer than 20 before A. In that second case the section after B must be a
                // straight, or an opposite turn whose length plus B's is under spanLimitsA[A].
                // Example: A of difficulty 4 and length 15 plus B of 18 gives 33, under 36.
                RouteSegment first = trackA.previous.points.last();
                RouteSegment next = trackB.next.points.first();
                if (first != null && next != null) {
                    // The boundary pieces are taken out of the neighbouring sections so the pair
                    // can be rebuilt around them.
                    trackA.previous.points.removeLast();
                    trackB.next.points.removeAt(0);
                    RouteSegment bridgeSegment = new RouteSegment(first.end, next.start);
                    // Same slope formula as angleBetween, without its 0.04 cut-off or sign
                    // correction.
                    double angle = Math.atan((first.slope - next.slope)/ (first.slope * next.slope + 1d));
                    // With a nonzero angle A becomes the previous piece, a bridge across the pair
                    // and the next piece, with that one angle. Otherwise A gets the two pieces
                    // around its own and B's points, and no angles.
                    if (Math.abs(angle) > 0) {
                        trackA.points.reset();
                        trackA.points.append(first);
                        trackA.points.append(bridgeSegment);
                        trackA.points.append(next);
                        trackA.angles.reset();
                        trackA.angles.append(new Double(angle));
                    } else {
                        if (first != null) {
                            trackA.points.add(0, first);
                        }
                        trackA.points.append(trackB.points);
                        if (next != null) {
                            trackA.points.append(next);
                        }
                        trackA.angles.reset();
                    }

                    // A stays open and B is neither closed into output nor linked from A; in the
                    // nonzero case B's points are left out of A.
                    trackA.completed = true;
                    trackB.next.completed = true;
                }
            } else if (trackA != null && trackB != null && trackA.getDirection() != trackB.getDirection() && trackA.getDirection() != 0 && trackB.getDirection() != 0 && (trackA.getTotalLength() <= 20 || trackB.getTotalLength() <= 20) &&
                    trackA.getDifficulty() >= 6 && trackB.getDifficulty() >= 6 && trackA.previous != null && trackA.previous.getDirection() == 0 && trackA.previous.getTotalLength() > 20  && trackB.next != null && trackB.next.getDirection() == 0 )
            {
                // Opposite bends of difficulty 6 or more join with no connecting angle added when
                // at least one is 20 or shorter, a straight over 20 comes before them and a
                // straight follows; A stays open.
                trackA.points.append(trackB.points);
                trackA.angles.append(trackB.angles);
                trackA.completed = true;
            }else if (trackA.getDirection() == 0 && trackA.getTotalLength() > 90 && trackB.getDifficulty() > 5 && trackB.getTotalLength() < lengthCaps[trackB.getDifficulty()] && trackB.next != null && trackB.next.getDirection() == 0 && trackB.next.getTotalLength() > 10) {
                //extend straight
                trackA.points.append(trackB.points);
                // A straight over 90 takes a short bend above difficulty 5 and the straight over
                // 10 after it; only A's angles remain. Example: a 120 straight, then a
                // difficulty-6 bend of 12, under lengthCaps[6] of 15, then a 30 straight.
                trackA.points.append(trackB.next.points);
                trackA.completed = true;
                i++; // trackB.next is taken, so it is not visited again

            } else if (trackB.getDirection() != trackA.getDirection() && trackA.getTotalLength() < lengthCaps[trackA.getDifficulty()] && trackB.getTotalLength() < lengthCaps[trackB.getDifficulty()] && trackB.getDirection() != 0 && trackA.getDirection() != 0 && i < finalSecs.count()-1) {
                // Opposite short bends with a section after them. If that section turns like A and
                // is under its cap, A, B and C become one chord. If it is straight, A and B become
                // one chord ending at the start of C's first piece. Otherwise A is closed and B is
                // opened.
                TrackSection trackC = finalSecs.itemAt(i + 1);
                if (trackA.getDirection() == trackC.getDirection() && trackC.getTotalLength() < lengthCaps[trackC.getDifficulty()]) {
                    RouteSegment firstPoint = trackA.points.first();
                    RouteSegment lastPoint = trackC.points.last();
                    if (firstPoint != null && lastPoint != null) {
                        RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                        if (firstPoint.nextSegment != null) {
                            firstPoint.nextSegment.previousSegment = newPoint;
                        }
                        newPoint.previousSegment = lastPoint.previousSegment;
                        trackA.points.reset();
                        trackA.points.append(newPoint);
                        trackA.angles.reset();
                        trackA.completed = true;
                    }
                    i++;
                } else if (trackC.getDirection() == 0) {
                    RouteSegment firstPoint = trackA.points.first();
                    RouteSegment lastPoint = trackC.points.first();
                    if (firstPoint != null && lastPoint != null) {
                        RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.start);
                        if (firstPoint.nextSegment != null) {
                            firstPoint.nextSegment.previousSegment = newPoint;
                        }
                        newPoint.previousSegment = lastPoint.previousSegment;
                        trackA.points.reset();
                        trackA.points.append(newPoint);
                        trackA.angles.reset();
                        trackA.completed = true;
                    }
                } else {
                    trackA.next = trackB;
                    output.append(trackA);
                    trackA = trackB;
                }
            } else if (trackB.getDirection() == trackA.getDirection() || !(trackB.getTotalLength() < 10 )|| !(trackB.getTotalLength() > 3 )|| trackB.getDirection() == 0 || trackA.getDirection() == 0 || i >= finalSecs.count()-1) {
                // Entered unless B is a bend between 3 and 10 long turning differently from A,
                // with both turning and B not last. A difficulty-10 A followed by a short bend of
                // a different direction above difficulty 6, and then a same-way section over 30,
                // becomes one chord over all three.
                if (trackA.getDifficulty() == 10 && trackB.getDirection() != trackA.getDirection() && trackB.getDifficulty() > 6 && trackB.getTotalLength() < lengthCaps[trackB.getDifficulty()] && i < finalSecs.count()-1) {
                    TrackSection trackC = finalSecs.itemAt(i + 1);
                    if (trackA.getDirection() == trackC.getDirection() && trackC.getTotalLength() > 30) {
                        RouteSegment firstPoint = trackA.points.first();
                        RouteSegment lastPoint = trackC.points.last();
                        if (firstPoint != null && lastPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            trackA.points.reset();
                            trackA.points.append(newPoint);
                            trackA.completed = true;
                            trackA.angles.reset();
                        }
                        i++;
                    } else {
                        trackA.next = trackB;
                        output.append(trackA);
                        trackA = trackB;
                    }
                } else if (trackA.getDirection() != trackB.getDirection() && trackA.getDifficulty() < 10 && trackB.getDifficulty() < 10 && trackA.getTotalLength() < lengthCaps[trackA.getDifficulty()] && trackB.getTotalLength() < lengthCaps[trackB.getDifficulty()]) {
                    // Sections of different direction below difficulty 10, both under their caps,
                    // become one chord, and A stays open.
                    RouteSegment firstPoint = trackA.points.first();
                    RouteSegment lastPoint = trackB.points.last();
                    if (firstPoint != null && lastPoint != null) {
                        RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                        if (firstPoint.nextSegment != null) {
                            firstPoint.nextSegment.previousSegment = newPoint;
                        }
                        newPoint.previousSegment = lastPoint.previousSegment;
                        trackA.points.reset();
                        trackA.points.append(newPoint);
                        trackA.completed = true;
                        trackA.angles.reset();
                    }
                } else if (trackA.getTotalLength() < lengthCaps[trackA.getDifficulty()] && trackB.getDirection() == 0 && trackB.getTotalLength() < lengthCaps[trackB.getDifficulty()] && i < finalSecs.count()-1) {
                    // A short A followed by a short straight: A is closed unless C turns
                    // differently from A and is under its own cap; in that case A, B and C become
                    // one chord and C is skipped.
                    TrackSection trackC = finalSecs.itemAt(i + 1);
                    if (trackA.getDirection() == trackC.getDirection() || trackC.getDirection() == 0 || !(trackC.getTotalLength() < lengthCaps[trackC.getDifficulty()])) {
                        trackA.next = trackB;
                        output.append(trackA);
                        trackA = trackB;
                    } else {
                        RouteSegment firstPoint = trackA.points.first();
                        RouteSegment lastPoint = trackC.points.last();
                        if (firstPoint != null && lastPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            trackA.points.reset();
                            trackA.points.append(newPoint);
                            trackA.completed = true;
                            trackA.angles.reset();
                        }
                        i++;
                    }

                } else {
                    trackA.next = trackB;
                    output.append(trackA);
                    trackA = trackB;
                }

            } else {
                // Reached only when B is an opposite bend between 3 and 10 long, with both A and B
                // turning and B not last, so the section after B exists.
                TrackSection trackC = finalSecs.itemAt(i + 1);
                if (trackA.getDirection() == trackC.getDirection()) {
                    if (trackA.getTotalLength() < 15) { // bring in short turns with direction changes
                        // A short A crosses B with a bridge from A's end to C's start, so B's own
                        // points are left out and C joins A.
                        RouteSegment firstPoint = trackA.points.last();
                        RouteSegment lastPoint = trackC.points.first();
                        if (firstPoint != null && lastPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.end, lastPoint.start);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            trackA.points.append(newPoint);
                            trackA.completed = true;
                            // Both bridge ends add a turn angle, each skipped when exactly 0.
                            double rad = angleBetween(firstPoint, newPoint, trackA.getDirection());
                            if (rad != 0) trackA.angles.append(new Double(rad));
                            double rad1 = angleBetween(newPoint,lastPoint,  trackA.getDirection());
                            if (rad1 != 0) trackA.angles.append(new Double(rad1));


                            trackA.points.append(trackC.points);
                            trackA.angles.append(trackC.angles);
                        }
                        i++;
                    } else if (trackC.getTotalLength() < 15) { // bring in short turns with direction changes
                        // A long A is closed; B and a short C become one chord that opens as the
                        // next section, and C is skipped.
                        RouteSegment firstPoint = trackB.points.first();
                        RouteSegment lastPoint = trackC.points.last();
                        if (firstPoint != null && lastPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            trackB.points.reset();
                            trackB.points.append(newPoint);
                            trackB.angles.reset();
                            trackB.completed = true;
                        }
                        i++;
                        // trackB, now holding trackC too, follows trackA as a section of its own
                        trackA.next = trackB;
                        output.append(trackA);
                        trackA = trackB;
                    } else {
                        // Neither is short: B alone is straightened into one chord and opens next,
                        // and C is visited on the next pass.
                        RouteSegment firstPoint = trackB.points.first();
                        RouteSegment lastPoint = trackB.points.last();
                        if (firstPoint != null && lastPoint != null) {
                            RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                            if (firstPoint.nextSegment != null) {
                                firstPoint.nextSegment.previousSegment = newPoint;
                            }
                            newPoint.previousSegment = lastPoint.previousSegment;
                            trackB.points.reset();
                            trackB.points.append(newPoint);
                            trackB.angles.reset();
                            trackB.completed = true;
                        }
                        // the straightened trackB follows trackA, and trackC comes up next
                        trackA.next = trackB;
                        output.append(trackA);
                        trackA = trackB;
                    }
                } else if (trackC.getDirection() == 0) {
                    // C is straight: A and B become one chord reaching the end of C's first piece,
                    // and A stays open.
                    RouteSegment firstPoint = trackA.points.first();
                    RouteSegment lastPoint = trackC.points.first();
                    if (firstPoint != null && lastPoint != null) {
                        RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                        if (firstPoint.nextSegment != null) {
                            firstPoint.nextSegment.previousSegment = newPoint;
                        }
                        newPoint.previousSegment = lastPoint.previousSegment;
                        trackA.points.reset();
                        trackA.points.append(newPoint);
                        trackA.completed = true;
                        trackA.angles.reset();
                    }
                } else {
                    trackA.next = trackB;
                    output.append(trackA);
                    trackA = trackB;
                }
            }
            // Applied to whichever section is open after the branch, including one just opened: a
            // section above difficulty 6 with getRadius() under 80 is reduced to one chord with no
            // angles.
            if (trackA.getDifficulty() > 6 && trackA.getRadius() < 80) { // recombine over small radius turns
                RouteSegment firstPoint = trackA.points.first();
                RouteSegment lastPoint = trackA.points.last();
                if (firstPoint != null && lastPoint != null) {
                    RouteSegment newPoint = new RouteSegment(firstPoint.start, lastPoint.end);
                    if (firstPoint.nextSegment != null) {
                        firstPoint.nextSegment.previousSegment = newPoint;
                    }
                    newPoint.previousSegment = lastPoint.previousSegment;
                    trackA.points.reset();
                    trackA.points.append(newPoint);
                    trackA.completed = true;
                    trackA.angles.reset();
                }
            }
        }

        // The section left open is closed last and ends the output list, with no next.
        trackA.next = null;
        output.append(trackA);
        return output;
    }

    /**
     * Builds notes from sections, keeping one current section and note at a time. Sections of
     * difficulty 10 or more are gathered as junctions between lower ones. A short junction is
     * folded into a neighbour, and a longer one is weighed against tolerances and shortTable. The
     * next section is then merged into the current one, paired with it through next or child
     * links, or given a note of its own. note moves to the new note only at the bottom of a pass,
     * which several branches skip with continue.
     */
    private ItemList<RouteInstruction> groupNotes(ItemList<TrackSection> finalSecs) {
        TrackSection currentTrack = null;
        RouteInstruction note = null;

        ItemList<RouteInstruction> notes = new ItemList<RouteInstruction>();
        // With one section or none the result is an empty list.
        if (finalSecs.count() > 1) {
            ItemList<TrackSection> initSecs = new ItemList<TrackSection>();
            int ind = 0;
            // Sections of difficulty 10 or more before the first lower one are set aside; they are
            // used only when no lower section exists at all.
            while (currentTrack == null && ind < finalSecs.count()) {
                TrackSection check = finalSecs.itemAt(ind);
                if (check.getDifficulty() < 10)
                {
                    currentTrack = check;
                } else {
                    initSecs.append(check);
                }
                ind++;
            }
            if (currentTrack == null) { // no section below level 10 - combine all in a single note
                // Every section is at level 10 or more: the first takes the points and angles of
                // the rest, without connecting angles, and is the only note.
                TrackSection allSections = initSecs.itemAt(0);
                for (ind = 1; ind < initSecs.count(); ind++) {
                    TrackSection current = initSecs.itemAt(ind);
                    allSections.points.append(current.points);
                    allSections.angles.append(current.angles);
                }
                RouteInstruction newNote = new RouteInstruction();
                newNote.location = allSections.points.first().start;
                newNote.route = allSections;
                notes.append(newNote);
                return notes;
            }
            // The first lower section gives the first note; it becomes the current note and
            // section.
            note = new RouteInstruction();
            note.location = currentTrack.points.first().start;
            note.route = currentTrack;
            notes.append(note);

            // ind indexes finalSecs across passes; each pass consumes any junction sections and
            // one lower section.
            while (ind < finalSecs.count()) {
                TrackSection nextTrack = null;
                // initSecs is reused as the collection of junction sections for this pass.
                initSecs.reset();
                while (nextTrack==null && ind < finalSecs.count()) { // collect sections of level 10 and above
                    TrackSection check = finalSecs.itemAt(ind);
                    if (check.getDifficulty() < 10){
                        nextTrack = check;
                    } else {
                        initSecs.append(check);
                    }
                    ind++;
                }
                // Sections of level 10 or more after the last lower one get no note.
                if (nextTrack == null) {
                    return notes;
                }
                TrackSection junctionSection = null;
                if (initSecs.count() > 0) { // combine the collected sections into one junction section
                    // The junction parts are appended into the first one, with a connecting angle
                    // between parts when it is not exactly 0.
                    junctionSection = initSecs.itemAt(0);

                    for (int i = 1; i < initSecs.count(); i++) {
                        TrackSection junctionPart = initSecs.itemAt(i);
                        RouteSegment currentLastPoint = junctionSection.points.last();
                        RouteSegment nextFirstPoint = junctionPart.points.first();
                        if (currentLastPoint != null && nextFirstPoint != null) {
                            double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                            if (rad != 0) junctionSection.angles.append(new Double(rad));
                        }

                        junctionSection.points.append(junctionPart.points);
                        junctionSection.angles.append(junctionPart.angles);
                    }
                    // a turning junction section is used as the next section itself
                    if (junctionSection.getDirection() != 0) {
                        nextTrack = junctionSection;
                        ind--; // the found section is read again
                        junctionSection = null;
                    }

                }


                // A junction shorter than mergeTable[current][next] goes into the shorter
                // neighbour: into nextTrack's front when currentTrack is longer, otherwise onto
                // currentTrack's end. Example: levels 4 and 6 give 15, so a 12-long junction is
                // absorbed.
                int mergedLevel = currentTrack.getDifficulty();
                int nextLevel = nextTrack.getDifficulty();
                if (junctionSection != null && junctionSection.getTotalLength() < mergeTable[mergedLevel][nextLevel]) { // short junction between the two sections
                    // A one-piece junction adds only that piece and one angle; the angle goes
                    // first in nextTrack's list or last in currentTrack's.
                    if (junctionSection.points.count() == 1) {
                        if (currentTrack.getTotalLength() > nextTrack.getTotalLength()) {
                            RouteSegment currentLastPoint = junctionSection.points.last();
                            RouteSegment firstPoint = nextTrack.points.first();
                            if (firstPoint != null && currentLastPoint != null) {
                                double rad = angleBetween(currentLastPoint, firstPoint, 0);
                                nextTrack.points.add(0, currentLastPoint);
                                if (rad != 0)
                                    nextTrack.angles.add(0, new Double(rad));
                            }
                        } else { // have to modify current track
                            RouteSegment lastPoint = junctionSection.points.first();
                            RouteSegment firstPoint = currentTrack.points.last();
                            if (firstPoint != null && lastPoint != null) {

                                currentTrack.points.append(lastPoint);

                                double rad = angleBetween(firstPoint, lastPoint, currentTrack.getDirection());
                                if (rad != 0)
                                    currentTrack.angles.append(new Double(rad));
                            }


                        }
                    } else {
                        if (currentTrack.getTotalLength() > nextTrack.getTotalLength()) {
                            RouteSegment currentLastPoint = junctionSection.points.last();
                            RouteSegment firstPoint = nextTrack.points.first();
                            if (firstPoint != null && currentLastPoint != null) {
                                double rad = angleBetween(currentLastPoint, firstPoint, 0);
                                if (rad != 0)
                                    nextTrack.angles.add(0, new Double(rad));
                            }
                            // Junction pieces are inserted in order at the front, and its angles
                            // go before the connecting angle already placed at index 0.
                            for (int i = 0; i < junctionSection.points.count(); i++) {
                                RouteSegment segment = junctionSection.points.itemAt(i);
                                nextTrack.points.add(i, segment);
                            }
                            for (int i = 0; i < junctionSection.angles.count(); i++) {
                                Double rad = junctionSection.angles.itemAt(i);
                                nextTrack.angles.add(i, rad);
                            }
                            nextTrack.completed = true;
                        } else { // have to modify current track
                            RouteSegment currLastPoint = junctionSection.points.first();
                            RouteSegment firstPoint = currentTrack.points.last();
                            if (firstPoint != null && currLastPoint != null) {
                                double rad = angleBetween(firstPoint, currLastPoint, currentTrack.getDirection());
                                if (rad != 0)
                                    currentTrack.angles.append(new Double(rad));
                            }
                            currentTrack.points.append(junctionSection.points);
                            currentTrack.angles.append(junctionSection.angles);
                            currentTrack.completed = true;
                        }
                    }

                    // Taking in the junction can raise nextTrack to level 10; it then becomes the
                    // junction, and the search for a lower section goes on, appending each higher
                    // section to it.
                    if (nextTrack.getDifficulty() == 10) {
                        junctionSection = nextTrack;
                        nextTrack = null;
                        while (nextTrack==null && ind < finalSecs.count()) { // collect sections of level 10 and above again
                            TrackSection check = finalSecs.itemAt(ind);
                            if (check.getDifficulty() < 10){
                                nextTrack = check;
                            } else {
                                junctionSection.points.append(check.points);
                                junctionSection.angles.append(check.angles);
                                // If the growing junction drops below 10, it is used as the next
                                // section itself.
                                if (junctionSection.getDifficulty() < 10) {
                                    nextTrack = junctionSection;
                                    junctionSection = null;
                                }
                            }
                            ind++;
                        }
                        // Nothing lower is left, so the notes so far are returned. When a lower
                        // section was found and the junction is still at level 10, the junction
                        // reaches the longer-junction branch below whatever its length.
                        if (nextTrack == null) {
                            return notes;
                        }
                    } else {
                        junctionSection = null;
                    }
                }
                // Candidate note for nextTrack; many branches below merge its section away or link
                // it instead of listing it.
                RouteInstruction newNote = new RouteInstruction();
                newNote.location = nextTrack.points.first().start;
                newNote.route = nextTrack;
                int currentLevel = currentTrack.getDifficulty();
                nextLevel = nextTrack.getDifficulty();

                if (junctionSection == null) {
                    if (currentTrack.getDirection() == nextTrack.getDirection()) {
                        // Example: levels 5 and 5 give 65, so same-way sections of 30 and 30
                        // merge. The merged note is unflagged and loses any overrideLevel, newNote
                        // is dropped, and continue leaves note and currentTrack where they are.
                        if (currentTrack.getTotalLength() + nextTrack.getTotalLength() < extraSpanTable[currentLevel][nextLevel]) {
                            RouteSegment currentLastPoint = currentTrack.points.last();
                            RouteSegment nextFirstPoint = nextTrack.points.first();

                            if (nextFirstPoint != null && currentLastPoint != null) {
                                double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                                if (rad!=0) currentTrack.angles.append(new Double(rad));
                            }

                            currentTrack.points.append(nextTrack.points);
                            currentTrack.angles.append(nextTrack.angles);
                            currentTrack.completed = true;
                            note.removed = false;
                            note.overrideLevel = -1;

                            continue;
                        }
                    }


                    if (note.getDistance() < pairTable[currentLevel][nextLevel]) {  // close enough to pair
                        if (currentTrack.getDirection() == nextTrack.getDirection()) {
                            // Same direction and same difficulty: merged outright, without the
                            // span or run tables.
                            if (currentTrack.getDifficulty() == nextTrack.getDifficulty()) {
                                RouteSegment currentLastPoint = currentTrack.points.last();
                                RouteSegment nextFirstPoint = nextTrack.points.first();

                                if (nextFirstPoint != null && currentLastPoint != null) {
                                    double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                                    if (rad != 0)
                                        currentTrack.angles.append(new Double(rad));
                                }

                                currentTrack.points.append(nextTrack.points);
                                currentTrack.angles.append(nextTrack.angles);
                                currentTrack.completed = true;

                                note.removed = false;
                                note.overrideLevel = -1;

                                // After the merge, the section may also fit the note before it. It
                                // is then appended there, the last note is dropped from the list,
                                // and later merges go into the note kept. A note paired through
                                // next is not in the list, so this is tried only for the last one.
                                if (notes.count() > 1 && notes.last() == note) {
                                    RouteInstruction prevNote = notes.itemAt(notes.count() - 2);
                                    TrackSection prevSection = prevNote.route;
                                    int prevLevel = prevSection.getDifficulty();
                                    currentLevel = currentTrack.getDifficulty();
                                    if (prevSection.getDirection() == currentTrack.getDirection() &&  prevSection.getTotalLength() < spanTable[prevLevel][currentLevel]) {
                                        RouteSegment prevLastPoint = prevSection.points.last();
                                        RouteSegment currentFirstPoint = currentTrack.points.first();

                                        if (currentFirstPoint != null && prevLastPoint != null) {
                                            double rad = angleBetween(prevLastPoint, currentFirstPoint, 0);
                                            if (rad != 0)
                                                prevSection.angles.append(new Double(rad));
                                        }

                                        prevSection.points.append(currentTrack.points);
                                        prevSection.angles.append(currentTrack.angles);

                                        prevSection.completed = true;
                                        prevNote.removed = false;
                                        prevNote.overrideLevel = -1;

                                        // The last note is dropped from the list, and the earlier
                                        // note and its section become current.
                                        notes.removeLast();
                                        note = prevNote;
                                        currentTrack = prevSection;
                                    }
                                }
                                continue;
                            }
                            // currentTrack under spanTable[current][next]: merged when the current
                            // level is below 6 or the next is above 3.
                            if (currentTrack.getTotalLength() < spanTable[currentLevel][nextLevel] ||
                                    currentTrack.getDifficulty() == nextTrack.getDifficulty()) {
                                if (currentLevel < 6 || nextLevel > 3) {
                                    RouteSegment currentLastPoint = currentTrack.points.last();
                                    RouteSegment nextFirstPoint = nextTrack.points.first();

                                    if (nextFirstPoint != null && currentLastPoint != null) {
                                        double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                                        if (rad != 0)
                                            currentTrack.angles.append(new Double(rad));
                                    }

                                    currentTrack.points.append(nextTrack.points);
                                    currentTrack.angles.append(nextTrack.angles);
                                    currentTrack.completed = true;

                                    note.removed = false;
                                    note.overrideLevel = -1;

                                    // Same step back to the note before as above; here note
                                    // becomes the new last note after the removal.
                                    if (notes.count() > 1 && notes.last() == note) {
                                        TrackSection prevSection = notes.itemAt(notes.count() - 2).route;
                                        int prevLevel = prevSection.getDifficulty();
                                        currentLevel = currentTrack.getDifficulty();
                                        if (prevSection.getDirection() == currentTrack.getDirection() &&  prevSection.getTotalLength() < spanTable[prevLevel][currentLevel]) {
                                            RouteSegment prevLastPoint = prevSection.points.last();
                                            RouteSegment currentFirstPoint = currentTrack.points.first();

                                            if (currentFirstPoint != null && prevLastPoint != null) {
                                                double rad = angleBetween(prevLastPoint, currentFirstPoint, 0);
                                                if (rad != 0)
                                                    prevSection.angles.append(new Double(rad));
                                            }

                                            prevSection.points.append(currentTrack.points);
                                            prevSection.angles.append(currentTrack.angles);
                                            prevSection.completed = true;

                                            notes.removeLast();
                                            note = notes.last();
                                            currentTrack = prevSection;
                                        }
                                    }
                                    continue;
                                }
                                // Otherwise the current note is flagged removed and newNote is
                                // listed; continue skips the bottom of the loop, so note still
                                // names the flagged note while currentTrack moves on.
                                note.removed = true;
                                notes.append(newNote);
                                currentTrack = nextTrack;
                                continue;
                            }
                            if (currentTrack.getDifficulty() < nextTrack.getDifficulty()) {
                                // Current easier than next: the two merge when their summed
                                // distances are under runTable[current][next]. Example of the
                                // threshold: levels 2 and 4 give 43, so distances of 20 and 20 are
                                // under it.
                                if (note.getDistance() + newNote.getDistance() < runTable[currentLevel][nextLevel]) {
                                    if (currentLevel < 6 || nextLevel > 3) {
                                        RouteSegment currentLastPoint = currentTrack.points.last();
                                        RouteSegment nextFirstPoint = nextTrack.points.first();

                                        if (nextFirstPoint != null && currentLastPoint != null) {
                                            double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                                            if (rad != 0)
                                                currentTrack.angles.append(new Double(rad));
                                        }

                                        currentTrack.points.append(nextTrack.points);
                                        currentTrack.angles.append(nextTrack.angles);
                                        currentTrack.completed = true;

                                        note.removed = false;
                                        note.overrideLevel = -1;

                                    } else {
                                        note.removed = true;
                                        notes.append(newNote);
                                        currentTrack = nextTrack;
                                    }
                                    continue;
                                } else {
                                    // Too far apart to merge: an unflagged note below difficulty 5
                                    // without a previous link is paired through next, and newNote
                                    // stays out of the list while it becomes note at the bottom.
                                    if (currentTrack.getDifficulty() < 5 && note.previous == null && !note.removed) {
                                        note.next = newNote;
                                        note.removed = false;
                                        newNote.previous = note;
                                    } else {
                                        notes.append(newNote);
                                    }
                                }
                            } else {
                                if (currentTrack.getDifficulty() <= nextTrack.getDifficulty()) {
                                    currentTrack = nextTrack;
                                    continue;
                                }
                                if (note.getDistance() + newNote.getDistance() < runTable[currentLevel][nextLevel]) {
                                    RouteSegment currentLastPoint = currentTrack.points.last();
                                    RouteSegment nextFirstPoint = nextTrack.points.first();

                                    if (nextFirstPoint != null && currentLastPoint != null) {
                                        double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                                        if (rad != 0)
                                            currentTrack.angles.append(new Double(rad));
                                    }

                                    currentTrack.points.append(nextTrack.points);
                                    currentTrack.angles.append(nextTrack.angles);
                                    currentTrack.completed = true;

                                    note.removed = false;
                                    note.overrideLevel = -1;

                                    continue;
                                } else {
                                    // Not merged: a current note of difficulty 7 or more is
                                    // flagged removed and newNote listed; a lighter one, without a
                                    // previous link and not flagged, is paired through next.
                                    if (note.previous == null && !note.removed) {
                                        if (currentTrack.getDifficulty() >= 7) {
                                            note.removed = true;
                                            notes.append(newNote);
                                        } else {
                                            note.next = newNote;
                                            note.removed = false;
                                            newNote.previous = note;
                                        } // can pair
                                    } else {
                                        notes.append(newNote);
                                    }
                                }
                            }

                        } else {
                            if (note.previous == null && note.child == null) { // retro-pair
                                // Opposite turns. After a light note (below 5), a hard new note
                                // (above 6) shorter than 30 is listed but flagged. A note above 3
                                // followed by one at 3 or less either gives way to it, when at 7
                                // or more, or takes it as its child.
                                if (note.getLevel() < 5 && newNote.getLevel() > 6 && newNote.getDistance() < 30) {
                                    newNote.removed = true;
                                    notes.append(newNote);
                                } else if (note.getLevel() > 3 && newNote.getLevel() <= 3) {
                                    if (note.getLevel() >= 7) {
                                        notes.append(newNote);
                                        note.removed = true;
                                    } else {
                                        note.child = newNote;
                                        newNote.previous = note;
                                        note.removed = false;
                                    }
                                } else {
                                    notes.append(newNote);
                                }
                            } else {
                                notes.append(newNote);
                            }
                        }
                    } else { // can't pair
                        notes.append(newNote);
                    }

                } else { // a longer junction lies between the two sections
                    // junctionLength is the junction's total length, compared against the level
                    // tables like any other length.
                    double junctionLength = junctionSection.getTotalLength();
                    // Junction under tolerances[current][next]. For opposite turns both notes at
                    // level 5 or more are eased by one through overrideLevel, so a level-6 note
                    // gets 5, and newNote is listed.
                    if (junctionLength < tolerances[currentLevel][nextLevel]) {
                        if (currentTrack.getDirection() != nextTrack.getDirection()) {
                            if (note.getLevel() >= 5) {
                                note.overrideLevel = note.getLevel() - 1;
                            }
                            if (newNote.getLevel() >= 5) {
                                newNote.overrideLevel = newNote.getLevel() - 1;
                            }
                            notes.append(newNote);
                        } else { // concat with junction

                            // Same direction: the three parts merge into one when their total is
                            // within extraSpanTable; over it, the two notes may be paired as in
                            // the no-junction case, using the note's distance against pairTable.
                            if (currentTrack.getTotalLength() + junctionLength + nextTrack.getTotalLength() > extraSpanTable[currentLevel][nextLevel]) {

                                if (note.getDistance() < pairTable[currentLevel][nextLevel]) {
                                    if (currentTrack.getDifficulty() < nextTrack.getDifficulty()) {
                                        // Covers a current note below 5, not flagged, whose next
                                        // section is longer than its minSlopes entry. It pairs
                                        // through next when it has no previous link; with one,
                                        // newNote is listed flagged instead. Other cases simply
                                        // list newNote.
                                        if (currentTrack.getDifficulty() < 5 && nextTrack.getTotalLength() > minSlopes[nextTrack.getDifficulty()] && !note.removed) {
                                            if (note.previous == null) {
                                                note.next = newNote;
                                                note.removed = false;
                                                newNote.previous = note;
                                            } else {
                                                note.removed = false;
                                                newNote.removed = true;
                                                notes.append(newNote);

                                            }
                                        } else {
                                            notes.append(newNote);
                                        }
                                    } else if (currentTrack.getDifficulty() > nextTrack.getDifficulty()) {

                                        if (note.previous == null && !note.removed) {
                                            if (currentTrack.getDifficulty() >= 7) {
                                                note.removed = true;
                                                notes.append(newNote);
                                            } else {
                                                note.next = newNote;
                                                note.removed = false;
                                                newNote.previous = note;
                                            }
                                        } else {
                                            notes.append(newNote);
                                        }
                                    } else {
                                        notes.append(newNote);
                                    }
                                } else {
                                    notes.append(newNote);

                                }
                            } else {
                                // The junction and nextTrack are appended onto currentTrack, with
                                // a connecting angle at each join.
                                RouteSegment currentLastPoint = currentTrack.points.last();
                                RouteSegment junctionFirst = junctionSection.points.first();
                                if (junctionFirst != null && currentLastPoint != null) {
                                    double rad = angleBetween(currentLastPoint, junctionFirst, 0);
                                    if (rad != 0)
                                        currentTrack.angles.append(new Double(rad));
                                }
                                currentTrack.points.append(junctionSection.points);
                                currentTrack.angles.append(junctionSection.angles);
                                RouteSegment currentLastPoint2 = currentTrack.points.last();
                                RouteSegment nextFirstPoint = nextTrack.points.first();

                                if (nextFirstPoint != null && currentLastPoint2 != null) {
                                    double rad = angleBetween(currentLastPoint2, nextFirstPoint, 0);
                                    if (rad != 0)
                                        currentTrack.angles.append(new Double(rad));
                                }
                                currentTrack.points.append(nextTrack.points);
                                currentTrack.angles.append(nextTrack.angles);
                                currentTrack.completed = true;

                                note.removed = false;
                                note.overrideLevel = -1;

                                // When the merged note hangs off a previous note of no higher
                                // level, note steps back to that previous note. The previous
                                // note's child link is cleared when it is not this note; otherwise
                                // its next link is cleared when that is not this note.
                                if (note.previous != null && note.previous.getLevel() <= note.getLevel()) {
                                    if (note.previous.child != note) {
                                        note.previous.child = null;
                                        note = note.previous;
                                    } else if (note.previous.next != note) {
                                        note.previous.next = null;
                                        note = note.previous;
                                    }
                                }
                                continue;
                            }
                        }
                    } else if (junctionLength < shortTable[currentLevel][nextLevel] && note.previous == null && note.getLevel() < 6) {
                        // Junction under shortTable, for a note with no previous link below level
                        // 6. Opposite turns get the same easing. Same-way turns pair through next
                        // when the next section is longer than its minSlopes entry.
                        if (currentTrack.getDirection() != nextTrack.getDirection()) {
                            if (note.getLevel() >= 5) {
                                note.overrideLevel = note.getLevel() - 1;
                            }
                            if (newNote.getLevel() >= 5) {
                                newNote.overrideLevel = newNote.getLevel() - 1;
                            }
                            notes.append(newNote);
                        } else if (currentTrack.getDifficulty() < nextTrack.getDifficulty()) {
                            if (nextTrack.getTotalLength() > minSlopes[nextTrack.getDifficulty()] && note.previous == null && !note.removed) {
                                note.next = newNote;
                                note.removed = false;
                                newNote.previous = note;
                            } else {
                                notes.append(newNote);
                            }
                        } else if (currentTrack.getDifficulty() > nextTrack.getDifficulty()) {
                            if (nextTrack.getTotalLength() > minSlopes[nextTrack.getDifficulty()] && note.previous == null && !note.removed) {
                                if (currentTrack.getDifficulty() >= 7) {
                                    note.removed = true;
                                    notes.append(newNote);
                                } else {
                                    note.next = newNote;
                                    note.removed = false;
                                    newNote.previous = note;
                                }
                            } else {
                                notes.append(newNote);
                            }
                        } else {
                            notes.append(newNote);
                        }

                    } else  // can't pair
                    {
                        // The junction is too long to pair across, so it gets a note of its own
                        // between the two.
                        RouteInstruction midNote = new RouteInstruction();
                        midNote.location = junctionSection.points.first().start;
                        midNote.route = junctionSection;
                        notes.append(midNote);
                        notes.append(newNote);
                    }
                }
                // The new section and note become current; branches that listed, paired or flagged
                // newNote all end here.
                currentTrack = nextTrack;
                note = newNote;
            }
        }
        return notes;

    }

    /**
     * Walks the notes once, changing the list as it goes. Notes longer than maxRunGaps for their
     * level are cut in two, and runs of similar turns are bundled by extendRun. A chain of rules
     * flags notes as removed, clearing continuous on the note after the current one. Then, if
     * VerifiedNoteDatabase exists, each note found there is flagged, or kept and linked, by what
     * it holds. lastNote is the note handled on the previous pass, and nextNote the one after the
     * current index.
     */
    private ItemList<RouteInstruction> verifyNotes(ItemList<RouteInstruction> initNotes) {
        RouteInstruction lastNote = null;
        RouteInstruction nextNote = null;
        RouteInstruction note = null;
        int i = 0;

        // The count is read on each pass because splitting inserts notes and absorbing removes
        // them.
        while (i < initNotes.count()) {
            note = initNotes.itemAt(i);
            int next = i + 1;
            if (next < initNotes.count()) {
                nextNote = initNotes.itemAt(next);
            } else {
                nextNote = null;
            }
            // Only unlinked notes whose section is marked completed are cut. Levels 5 to 10 allow
            // up to 10000; a level-1 note of 80 is over 75 and is cut.
            if (note.getDistance() > maxRunGaps[note.getLevel()]  && note.next == null && note.child == null && note.route.completed) {
                RouteInstruction leftSide = new RouteInstruction();
                leftSide.route = new TrackSection();
                leftSide.location = note.location;

                RouteInstruction rightSide = new RouteInstruction();
                rightSide.route = new TrackSection();

                // len is the number of pieces in the section; with a single piece the left half
                // gets nothing and the right half all of it.
                long len = 0;
                double totalLen = note.route.getTotalLength();
                len = note.route.points.count();

                double run = 0;
                long segmentIndex = 0;

                // Segments go to the left half until half the total length is reached, and the
                // last one always goes right. For example, 40, 40, 40 (total 120): the left takes
                // two (80 ≥ 60) and the right takes one.
                while (segmentIndex < len - 1 && run < totalLen/2) {
                    RouteSegment segment = note.route.points.itemAt((int)segmentIndex);
                    leftSide.route.points.append(segment);
                    run += segment.length;
                    segmentIndex++;
                }

                // The right half's location is the start of its first piece.
                rightSide.location = note.route.points.itemAt((int)segmentIndex).start;

                while (segmentIndex < len) {
                    RouteSegment segment = note.route.points.itemAt((int)segmentIndex);
                    rightSide.route.points.append(segment);
                    segmentIndex++;
                }

                TrackSection whole = note.route;
                // The halves replace the note only when the left half keeps the note's level.
                // Equal halves both go in the list, with the right one continuous. Halves one
                // level apart go in as a note paired through next. Otherwise the note stays,
                // although the section links below are still rewritten.
                if (Math.abs(note.getLevel()-leftSide.getLevel()) < 1) {
                    if (leftSide.getLevel() == rightSide.getLevel()) {
                        rightSide.continuous = true;
                        initNotes.set(i, leftSide);
                        initNotes.add(next, rightSide);
                        // note now names the right half, so the checks below run on it.
                        note = rightSide;
                    } else if (Math.abs(leftSide.getLevel() - rightSide.getLevel()) < 2 ) {
                        initNotes.set(i, leftSide);
                        leftSide.next = rightSide;
                        note = leftSide;
                    }

                    // fix links
                    if (whole.previous != null) {
                        // The two new sections take the whole section's place in the previous and
                        // next links.
                        whole.previous.next = leftSide.route;
                    }
                    leftSide.route.next = rightSide.route;
                    leftSide.route.previous = whole.previous;
                    rightSide.route.next = whole.next;
                    rightSide.route.previous = leftSide.route;

                    // When the halves replace the note, the right half absorbs the following
                    // unpaired note if they turn the same way and fit extraSpanTable; that note
                    // leaves the list. nextNote then refers to rightSide for the checks below.
                    if (note.route != whole && nextNote != null && nextNote.next == null && nextNote.child == null && nextNote.getDirection() == rightSide.getDirection() && nextNote.getDirection() != 0 && nextNote.getDistance() + rightSide.getDistance() < extraSpanTable[rightSide.getLevel()][nextNote.getLevel()]) {
                        RouteSegment currentLastPoint = rightSide.route.points.last();
                        RouteSegment nextFirstPoint = nextNote.route.points.first();
                        rightSide.route.points.append(nextNote.route.points);
                        if (nextFirstPoint != null && currentLastPoint != null) {
                            double rad = angleBetween(currentLastPoint, nextFirstPoint, 0);
                            if (rad!=0) rightSide.route.angles.append(new Double(rad));
                        }

                        rightSide.route.angles.append(nextNote.route.angles);
                        initNotes.remove(nextNote);
                        nextNote = rightSide;
                    }
                }
            }
            // Turning notes of level 2 or more may start a run. When one is found, i jumps to the
            // run end and the removal rules are skipped for the whole run, with lastNote left as
            // it was.
            if (note.getDirection() != 0) {
                if (note.getLevel() >= 2) {
                    int skip = extendRun(i, initNotes);
                    if (skip != 0) {
                        i = skip;
                        continue;
                    }
                }
            }
            // A short unlinked note between two straights longer than 70 is dropped in two cases.
            // The straights, measured from the first piece of the one before to the last piece of
            // the one after, are almost parallel, or they turn against the note's own angle.
            if (nextNote != null && lastNote != null && (note.getDistance() < 18) && lastNote.getDirection() == 0 && nextNote.getDirection() == 0 && lastNote.getDistance() > 70 && nextNote.getDistance() > 70 && note.next == null && note.child == null) {

                RouteSegment currentFirstPoint = lastNote.route.points.first();
                RouteSegment nextLastPoint = nextNote.route.points.last();
                if (nextLastPoint != null && currentFirstPoint != null) {
                    double rad = angleBetween( currentFirstPoint, nextLastPoint, 0);
                    if (Math.abs(rad) < 0.04d || Math.signum(rad) != Math.signum(note.getAngle()) ) {
                        note.removed = true;
                        nextNote.continuous = false;
                    }
                }
            } else if ((lastNote != null && (note.getLevel() > 6 && note.getLevel() < 10) && note.getDistance() < 26 && lastNote.getLevel() <= 4 && note.next == null && note.child == null)) {
                // A hard note, level 7 to 9, under 26 right after a light note of level 4 or less
                // is dropped.
                note.removed = true;
                if (nextNote != null) nextNote.continuous = false;
            } else if ((nextNote != null && note.getLevel() > nextNote.getLevel() && note.getLevel() >= 6 && nextNote.getLevel() < 4 &&
                            (note.getLevel() < 10 && note.getDistance() < 26 && note.next == null && note.child == null))) {
                // A hard note, level 6 to 9, under 26 followed by a lighter one below level 4 is
                // dropped.
                note.removed = true;
                if (nextNote != null) nextNote.continuous = false;
            } else if (note.getLevel() > 6 && note.getLevel() < 10 && note.next == null && note.child == null &&  note.getRadius() > 1100) {
                // An unlinked level 7 to 9 note with getRadius() over 1100 is dropped.
                note.removed = true;
                if (nextNote != null) nextNote.continuous = false;
            } else if (note.getLevel() == 7 && note.next == null && note.child == null && note.getDistance() < 16) {
                // Unlinked level-7 notes under 16 are dropped.
                note.removed = true;
                if (nextNote != null) {
                    nextNote.continuous = false;
                }
            } else if (((note.getLevel() == 6 || note.getLevel() == 5)                && note.next == null && note.child == null && note.getDistance() < 13)
                ) {
                // Unlinked level-5 and level-6 notes under 13 are dropped.
                note.removed = true;
                if (nextNote != null) {
                    nextNote.continuous = false;
                }
            } else if (note.getDirection() == 0 && (note.getDistance() < minRunLength)) {
                    // Straight notes under minRunLength, 100 as initialised, are dropped.
                    note.removed = true;
                    if (nextNote != null) {
                        nextNote.continuous = false;
                    }
            } else if (lastNote != null && nextNote != null && note.getDirection() != 0 && note.getDistance() < minSlopes[note.getLevel()] && note.route.getRatio() < 1d && note.next == null && note.child == null && !(note.getLevel() == 7 && note.getRadius() < 30) ) {
                // Covers a short turning note with getRatio() below 1, other than a level-7 note
                // with radius under 30. It is dropped when the turn from the note before to the
                // note after has the same sign as the note's angle but differs from it by more
                // than 0.04.
                RouteSegment currentFirstPoint = lastNote.route.points.last();
                RouteSegment nextLastPoint = nextNote.route.points.first();
                if (nextLastPoint != null && currentFirstPoint != null) {
                    double rad = angleBetween(currentFirstPoint, nextLastPoint, 0);
                    if (Math.signum(rad) == Math.signum(note.getAngle()) && Math.abs(rad-note.getAngle()) > 0.04d) {
                        note.removed = true;
                        nextNote.continuous = false;
                    }
                }
            } else if ((note.getLevel() > 5 && note.getDistance() < 20) && note.next == null && lastNote != null && nextNote != null && lastNote.getLevel() < 5 && nextNote.getLevel() < 5) {
                // A note above level 5 and under 20 between two notes below level 5 is dropped;
                // only its next link is checked here.
                note.removed = true;
                if (nextNote != null) nextNote.continuous = false;
            } else if (note.getLevel() < 3 && lastNote != null && lastNote.getLevel() > 4) {
                // An easy note below level 3 right after one above level 4: if the two note
                // locations are under 15 apart, the earlier note is the one dropped.
                RouteSegment matchPoint = new RouteSegment(lastNote.location, note.location);
                if (matchPoint.length < 15) {
                    lastNote.removed = true;
                    if (nextNote != null) nextNote.continuous = false;
                }
            }
            // lastNote advances to whatever note names now, which is the right half after an equal
            // split.
            lastNote = note;
            i = next;
        }
        // Database matches override the rules above: a match with an empty name flags the note,
        // and any other match clears the flag and links the note to it.
        if (VerifiedNoteDatabase.databaseExists()) {
            try {
                VerifiedNoteDatabase noteDatabase = new VerifiedNoteDatabase(appContext);
                for (i = 0; i < initNotes.size(); i++) {
                    note = initNotes.get(i);

                    RoutePoint2 foundPoint = noteDatabase.findNote(note);
                    if (foundPoint != null) {
                        if (foundPoint.name.equals("")) {
                            Log.d("NoteMaker", String.format(
                                    "note verified removed %s (%s)",
                                    note.toString(),
                                    note.detailText()
                            ));
                            note.removed = true;
                        } else {
                            note.removed = false;
                            note.link = foundPoint;

                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure here is printed and ignored; the flags set so far stay.
                ex.printStackTrace();
            }
        }

        return initNotes;
    }

    /**
     * Bundles the notes that follow note i into a run. scanRunEnd gives the index just past the
     * run. When at least one note follows i inside it, turning members are marked continuous and
     * straight members removed, while note i itself is untouched. Returns that end index for
     * verifyNotes to jump to, or 0 when there is no run. Example: four right turns of level 4 at
     * indexes 3 to 6 with nothing after. The run ends at 6 and notes 4 and 5 are marked. Note 6 is
     * left out because scanRunEnd needs a note after each candidate.
     */
    public int extendRun(int i, ItemList<RouteInstruction> notes) {
        int returnVal = 0;
        //  verify consecutive and similar turns are bundled together
        RouteInstruction note = notes.itemAt(i);
        int runEnd = i + 1;
        runEnd = scanRunEnd(note, runEnd, notes);
        // runEnd equal to i + 1 means no note joined, so nothing is marked.
        if (runEnd >= i + 2) {
            for (int li = i + 1; li < runEnd; li++) {
                RouteInstruction mergeNote = notes.itemAt(li);
                if (mergeNote.getDirection() != 0) {
                    mergeNote.continuous = true;
                } else {
                    // Straight members are only the short ones scanRunEnd let through between
                    // turns, and they are flagged removed.
                    mergeNote.removed = true;
                }
            }
            returnVal = runEnd;
        }

        return returnVal;
    }

    /**
     * Returns the index just past the run that starts after note. It recurses one note further for
     * a similar turn, or two further across a short straight. Each step needs two notes from
     * nextIndex1 onward; with fewer it stops at nextIndex1.
     */
    private int scanRunEnd(RouteInstruction note, int nextIndex1, ItemList<RouteInstruction> notes) {
        RouteInstruction nextNote = null;
        RouteInstruction nextNote2 = null;

        int returnVal = nextIndex1;
        int count = notes.count();
        if (nextIndex1 < count) {
            nextNote = notes.itemAt(nextIndex1);
        } else {
            nextNote = null;
        }
        if (nextNote == null) return nextIndex1;
        int nextIndex2 = nextIndex1 + 1;
        if (nextIndex2 < notes.count()) {
            nextNote2 = notes.itemAt(nextIndex1 + 1);
        }
        if (nextNote2 == null) return nextIndex1;



        int level = note.getLevel();
        int level2 = nextNote.getLevel();
        // Similar turn: neither flagged, same direction, both levels 2 to 9 and within 2 of each
        // other, and neither linked.
        if (!note.removed && !nextNote.removed && note.getDirection() == nextNote.getDirection() && level > 1 && level < 10 && level2 > 1 && level2 < 10 && note.next == null && note.child == null && nextNote.next == null && nextNote.child == null && Math.abs(level - level2) < 3) {
            nextIndex1 = scanRunEnd(nextNote, nextIndex2, notes);
            return nextIndex1;
        }

        // a short straight between two similar turns continues the run
        int level3 = nextNote2.getLevel();
        // Both turns must also be at levels 4 to 9, within 2 of each other; after a level-5 turn
        // the straight must be under 60.
        if (!note.removed && !nextNote2.removed && level >= 4 && level < 10 && nextNote.getDirection() == 0 && nextNote2.getDirection() == note.getDirection() &&
                (nextNote.getDistance() < runLengths[level]) && (level3 >= 4 && level3 < 10) && (Math.abs(level - level3) < 3) &&
                note.next == null && note.child == null && nextNote2.next == null && nextNote2.child == null) {
            nextIndex1 = scanRunEnd(nextNote2, nextIndex1 + 2, notes);
            return nextIndex1;

        }



        // No continuation: nextIndex1 is the first index outside the run.
        return returnVal;
    }

    /**
     * Signed turn from seg1 to seg2 in radians, from their slopes with tan of the angle = (m1 −
     * m2) / (m1·m2 + 1), giving a value from −π/2 to π/2. Values above 0.3 in size may be moved by
     * π so that the sign follows the segments' bearings.
     */
    public static double angleBetween(RouteSegment seg1, RouteSegment seg2, int nextDirection) {

        // Perpendicular segments make the denominator 0; with a nonzero numerator the double
        // division gives an infinity and atan returns ±π/2.
        double angle = Math.atan((seg1.slope - seg2.slope)/ (seg1.slope * seg2.slope + 1d));
        // Only an angle within 1% of +π/2 is tested; there the slope formula cannot tell left from
        // right, so a series turning -1 gets it negated.
        if (Math.abs(1-angle/(Math.PI / 2)) < 0.01d && nextDirection == -1) {
            angle = -angle;
        }
        // Angles below 0.04 rad (about 2.3 degrees) count as no turn. Callers rely on the exact 0
        // to skip adding an entry to an angles list.
        if (Math.abs(angle) < 0.04) {
            return 0;
        }
        int dir = 0;
        if (angle > 0) dir = 1;
        else if (angle < 0) dir = -1;
        // When alignSign disagrees with the sign, the angle is shifted by π toward the other sign,
        // so 0.5 becomes about −2.64.
        if (dir !=0 && alignSign(angle, dir, seg1, seg2) != dir) {
            if (dir == -1) angle+=Math.PI;
            else if (dir == 1) angle-=Math.PI;
        }

        return angle;

    }

    /**
     * For angles above 0.3 in size, returns the sign opposite to the change from seg1's bearing to
     * seg2's, taken the short way round, since a raw difference over π in size counts reversed. It
     * keeps dir when that change is 0 or exactly π, and smaller angles also keep dir.
     */
    private static int alignSign(double angle, int dir, RouteSegment seg1, RouteSegment seg2) {
        if (Math.abs(angle) > 0.3 ) {
            double bearing1 = seg1.getBearing();
            double bearing2 = seg2.getBearing();

            double signedSlope = angle * (bearing2 - bearing1);
            if ((signedSlope > 0 && Math.abs(bearing2 - bearing1) < Math.PI) || (signedSlope < 0 && Math.abs(bearing2 - bearing1) > Math.PI)) {
                if (dir == -1) dir = 1;
                else if (dir == 1) dir = -1;
            }
        }
        return dir;
    }
}
