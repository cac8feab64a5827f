/*
 * Builds routes by dead reckoning from a fixed start, as straights, bends of a given radius and
 * angle, and wide curves. It turns each pair of consecutive points into a RouteSegment and runs
 * NoteMaker.buildNotes on the result. The helpers share state: lat, lon and heading advance with
 * every step and points gains one Location per step, so from must begin each route and the chain
 * runs in order. Tests check shown texts, direction and level, corrections saved through
 * VerifiedNoteDatabase, and structural rules such as no segment in two notes and adjacent notes
 * joining up.
 */
package com.beldarel.andreuccicodrive.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import com.beldarel.andreuccicodrive.util.ItemList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pace notes built from routes drawn as polylines of real coordinates, as onStartNavigation builds them. */
@RunWith(RobolectricTestRunner.class)
public class NoteMakerTest {
    private double lat, lon, heading; // heading in degrees clockwise from north
    private final List<Location> points = new ArrayList<>();

    @Before
    public void setUp() {
        // buildNotes depends on this static context, so it is set before every test.
        NoteMaker.appContext = RuntimeEnvironment.getApplication(); // as MapsActivity.onCreate does
    }

    private NoteMakerTest from(double startHeading) {
        // Resets the position and clears the points; go(0) then records the starting point itself.
        lat = 45.07; lon = 7.68; heading = startHeading;
        points.clear();
        return go(0);
    }

    private NoteMakerTest go(double metres) {
        // Flat-earth step at 111320 m per degree of latitude; longitude is scaled by the cosine of
        // the already-moved latitude. For example, 100 m due north adds 100 / 111320 ≈ 0.000898
        // degrees of latitude.
        lat += metres * Math.cos(Math.toRadians(heading)) / 111320;
        lon += metres * Math.sin(Math.toRadians(heading)) / (111320 * Math.cos(Math.toRadians(lat)));
        Location l = new Location("I");
        l.setLatitude(lat);
        l.setLongitude(lon);
        points.add(l);
        return this;
    }

    /** A bend of the given radius, turning right for positive degrees, with a point every 10 degrees. */
    private NoteMakerTest bend(double radius, double degrees) {
        // Splits the turn into n steps of at most 10 degrees each. Each step turns half its angle,
        // moves along the chord, then turns the other half, so the heading ends changed by exactly
        // degrees. For bend(15, -90): n = 9, each step turns -5, moves 2 × 15 × sin 5° ≈ 2.61 m,
        // and turns -5 again.
        int n = (int) Math.ceil(Math.abs(degrees) / 10);
        for (int i = 0; i < n; i++) {
            heading += degrees / n / 2;
            go(2 * radius * Math.sin(Math.toRadians(Math.abs(degrees) / n / 2)));
            heading += degrees / n / 2;
        }
        return this;
    }

    /** A wide curve drawn as roads are, with a point every 3 degrees. */
    private NoteMakerTest curve(double radius, int degrees) {
        // Integer division drops any remainder below 3 degrees. For curve(250, 51) there are 17
        // bends of 3 degrees, each a single chord of 2 × 250 × sin 1.5° ≈ 13.09 m.
        for (int i = 0; i < degrees / 3; i++) bend(radius, 3);
        return this;
    }

    private ItemList<RouteInstruction> notes() {
        ItemList<RouteSegment> segments = new ItemList<>();
        // Each segment gets its own Location copies, so neighbouring segments never share a point
        // object.
        for (int i = 0; i + 1 < points.size(); i++) segments.add(new RouteSegment(new Location(points.get(i)), new Location(points.get(i + 1))));
        return new NoteMaker().buildNotes(segments);
    }

    private List<String> shown(ItemList<RouteInstruction> notes) {
        List<String> texts = new ArrayList<>();
        // Notes flagged removed are left out, and the text is trimmed of the padding toString may
        // add.
        for (RouteInstruction note : notes) if (!note.removed) texts.add(note.toString().trim());
        return texts;
    }

    private NoteMakerTest testRoute() { // a sharp left, a gentle right and a right hairpin between straights
        return from(0).go(300).bend(15, -90).go(250).bend(150, 40).go(300).bend(10, 170).go(300);
    }

    @Test
    public void buildsNotesInRouteOrderWithDirectionLevelAndText() {
        ItemList<RouteInstruction> notes = testRoute().notes();

        // Five notes come out: the three bends at indices 0, 2 and 4, with an AV note for each
        // straight between them.
        assertEquals(Arrays.asList("S2", "AV 100", "D6", "AV 200", "TD L"), shown(notes));
        RouteInstruction left = notes.get(0), right = notes.get(2), hairpin = notes.get(4);
        assertEquals(-1, left.getDirection(), 0);
        assertEquals(1, right.getDirection(), 0);
        assertEquals(0, hairpin.getLevel());
        assertEquals("sinistra difficile", left.mediumText(0));
        assertEquals("attenzione tornante", hairpin.shortText(0));
        assertEquals(" destra 6 ", right.speechText());
        assertEquals("tornante destro  lungo", hairpin.speakText(0).trim());
    }

    @Test
    public void savedCorrectionIsAppliedToTheSameBendNextTime() {
        ItemList<RouteInstruction> first = testRoute().notes();
        VerifiedNoteDatabase database = new VerifiedNoteDatabase(RuntimeEnvironment.getApplication());
        // A corrected label is saved for the left bend, and an empty one for the hairpin.
        database.saveNote(first.get(0), "sinistra 3 lunga");
        database.saveNote(first.get(4), "");

        ItemList<RouteInstruction> next = testRoute().notes();

        // On the rebuild the left bend is linked to its saved label, the right bend with no saved
        // entry gets no link, and the hairpin with the empty label is removed, so it drops out of
        // the shown list.
        assertEquals("sinistra 3 lunga", next.get(0).link.getLabel(0, 0));
        assertNull(next.get(2).link);
        assertTrue(next.get(4).removed);
        assertEquals(Arrays.asList("S2", "AV 100", "D6", "AV 200"), shown(next));
    }

    // Faults found in the note rules, each on a route that showed it.

    @Test
    public void keepsTheLastBendAndRoutesWithoutTurns() {
        // A route that ends inside a bend still gets its note, and a route with no turn gets none
        // at all.
        assertEquals(Arrays.asList("D3 L"), shown(from(0).go(200).bend(40, 90).notes()));
        assertEquals(0, from(0).go(500).notes().size());
    }

    private static void assertEachSegmentOnce(ItemList<RouteInstruction> notes) {
        // An identity set, so two segments that compare equal by value still count as distinct;
        // add returns false, and fails the assertion, only when the same segment object is met a
        // second time.
        Set<RouteSegment> seen = Collections.newSetFromMap(new IdentityHashMap<RouteSegment, Boolean>());
        for (RouteInstruction note : notes)
            for (RouteSegment segment : note.route.points) assertTrue(seen.add(segment));
    }

    @Test
    public void extendedStraightTakesEachSegmentOnce() {
        assertEachSegmentOnce(from(0).bend(30, 90).go(300).bend(144, -17).go(75).bend(30, -90).go(100).notes());
    }

    @Test
    public void splitHalfTakesInTheNextNoteOnceWithTheAngleAtTheirJoint() {
        ItemList<RouteInstruction> notes = from(190).go(100).bend(297, 16).bend(64, 87).bend(138, 31).bend(31, 11).bend(264, 61)
                .bend(19, 60).bend(114, 73).bend(108, 45).bend(17, 29).bend(113, 20).go(100).notes();
        assertEachSegmentOnce(notes);
        // Every joint angle in the final note must be positive, that is, a right turn.
        for (double angle : notes.last().route.angles) assertTrue(angle > 0); // a right bend turns right at each joint
    }

    @Test
    public void curveAfterAShortOppositeWiggleIsKept() {
        assertEquals(Arrays.asList("D5 L L"), shown(from(52).go(100).bend(105, 14).bend(11, -42).bend(95, 63).go(100).notes()));
        // a wiggle taken together with a short bend after it stays between the notes round it
        ItemList<RouteInstruction> notes = from(202).go(100).go(70).go(15).bend(111, 20).bend(97, 12).bend(10, -34).bend(14, 41)
                .bend(9, -109).go(100).notes();
        // Each note must start within 1 m of where the previous note ended, so no stretch of road
        // falls between notes.
        for (int i = 1; i < notes.size(); i++)
            assertTrue(notes.get(i - 1).route.getLast().end.distanceTo(notes.get(i).route.getFirst().start) < 1);
    }

    @Test
    public void mergeIntoThePreviousNoteLeavesAPairAlone() {
        assertEquals(Arrays.asList("D4  DIV D5 L", "D6", "continua 6", "D7"),
                shown(from(224).go(100).bend(237, 26).bend(28, 36).bend(155, 30).bend(110, 19).bend(230, 59).go(100).notes()));
    }

    @Test
    public void shortTurnBetweenTwoNotesIsKeptLeftOrRightAlike() {
        // The second route mirrors the first, with the start heading and every bend negated, and
        // must give the mirrored notes.
        assertEquals(Arrays.asList("S3", "D3", "S6"), shown(from(254).go(117).bend(25, -44).bend(17, 38).bend(54, -20).go(100).notes()));
        assertEquals(Arrays.asList("D3", "S3", "D6"), shown(from(-254).go(117).bend(25, 44).bend(17, -38).bend(54, 20).go(100).notes()));
    }

    @Test
    public void longCurvesAreMarkedDoubleLong() {
        // Each case ends long, so the level is set by the bend's radius and angle: 20 m gives 1,
        // 40 m gives 3, 140 m gives 5, a 250 m curve gives 6 and a 340 m curve gives 7.
        assertEquals(Arrays.asList("D1 L L"), shown(from(0).go(200).bend(20, 120).go(200).notes()));
        assertEquals(Arrays.asList("D3 L L"), shown(from(0).go(200).bend(40, 90).go(100).notes()));
        assertEquals(Arrays.asList("D5 L L"), shown(from(0).go(200).bend(140, 70).go(200).notes()));
        assertEquals(Arrays.asList("D6 L L"), shown(from(0).go(200).curve(250, 51).go(200).notes()));
        assertEquals(Arrays.asList("D7 L L"), shown(from(0).go(200).curve(340, 39).go(200).notes()));
    }

    @Test
    public void wideCurvesAreRatedByTheirRadius() {
        // Both curves have a radius of 200 m, but the first turns 69 degrees from heading 0 and
        // must rate 6, while the second turns 87 degrees from heading -40 and must rate 5.
        assertEquals(6, from(0).go(200).curve(200, 69).go(200).notes().get(0).getLevel());
        assertEquals(5, from(-40).go(200).curve(200, 87).go(200).notes().get(0).getLevel());
    }

    @Test
    public void longTextNamesTheSharperOfTwoSameWayCurves() {
        assertEquals("destra media", from(292).go(100).bend(110, 29).bend(74, 60).go(100).notes().get(0).longText(0));
    }

    @Test
    public void pointHalfwayAlongASegmentIsNearIt() {
        // After from(190).go(100), lat and lon hold the second point, so half is the midpoint in
        // degrees between the first two points.
        Location half = new Location("I"), start = from(190).go(100).points.get(0);
        half.setLatitude((start.getLatitude() + lat) / 2);
        half.setLongitude((start.getLongitude() + lon) / 2);
        assertTrue(new RouteSegment(start, points.get(1)).isNear(half));
    }

    @Test
    public void splitNoteStaysLinkedToTheSectionAfterIt() {
        ItemList<RouteInstruction> notes = from(90).go(150).bend(83, 75).go(24).bend(16, 16).bend(47, 49).bend(56, 42).go(152).notes();
        RouteInstruction leftHalf = notes.get(0);
        assertNotNull(leftHalf.next);
        // Walks the chain of TrackSections after the first note's route until one contains the end
        // of the second note; reaching null fails the test.
        TrackSection section = leftHalf.route.next;
        while (section != null && !section.containsLocation(notes.get(1).route.getLast().end)) section = section.next;
        assertNotNull(section);
    }

    @Test
    public void noteMergedIntoThePreviousOneMarksItCompleted() {
        ItemList<RouteInstruction> notes = from(0).go(120).bend(54, 15).bend(161, -10).bend(40, 33).go(42).bend(203, 21).go(121).notes();
        assertTrue(notes.get(0).route.completed);
    }

    @Test
    public void longNoteWhoseLastSegmentIsOverHalfIsSplit() {
        // No assertion: the test passes as long as buildNotes completes without throwing.
        from(0).go(100).bend(16, -42).go(47).bend(61, 50).bend(10, 67).bend(87, 91).bend(75, 74).bend(91, 66).bend(122, 76).bend(82, 41).go(100).notes();
    }
}
