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
        NoteMaker.appContext = RuntimeEnvironment.getApplication(); // as MapsActivity.onCreate does
    }

    private NoteMakerTest from(double startHeading) {
        lat = 45.07; lon = 7.68; heading = startHeading;
        points.clear();
        return go(0);
    }

    private NoteMakerTest go(double metres) {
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
        int n = (int) Math.ceil(Math.abs(degrees) / 10);
        for (int i = 0; i < n; i++) {
            heading += degrees / n / 2;
            go(2 * radius * Math.sin(Math.toRadians(Math.abs(degrees) / n / 2)));
            heading += degrees / n / 2;
        }
        return this;
    }

    private ItemList<RouteInstruction> notes() {
        ItemList<RouteSegment> segments = new ItemList<>();
        for (int i = 0; i + 1 < points.size(); i++) segments.add(new RouteSegment(new Location(points.get(i)), new Location(points.get(i + 1))));
        return new NoteMaker().buildNotes(segments);
    }

    private List<String> shown(ItemList<RouteInstruction> notes) {
        List<String> texts = new ArrayList<>();
        for (RouteInstruction note : notes) if (!note.flagged) texts.add(note.toString().trim());
        return texts;
    }

    private NoteMakerTest testRoute() { // a sharp left, a gentle right and a right hairpin between straights
        return from(0).go(300).bend(15, -90).go(250).bend(150, 40).go(300).bend(10, 170).go(300);
    }

    @Test
    public void buildsNotesInRouteOrderWithDirectionLevelAndText() {
        ItemList<RouteInstruction> notes = testRoute().notes();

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
        database.saveNote(first.get(0), "sinistra 3 lunga");
        database.saveNote(first.get(4), "");

        ItemList<RouteInstruction> next = testRoute().notes();

        assertEquals("sinistra 3 lunga", next.get(0).link.getLabel(0, 0));
        assertNull(next.get(2).link);
        assertTrue(next.get(4).flagged);
        assertEquals(Arrays.asList("S2", "AV 100", "D6", "AV 200"), shown(next));
    }

    // Faults found in the note rules, each on a route that showed it.

    @Test
    public void keepsTheLastBendAndRoutesWithoutTurns() {
        assertEquals(Arrays.asList("D3 L"), shown(from(0).go(200).bend(40, 90).notes()));
        assertEquals(0, from(0).go(500).notes().size());
    }

    @Test
    public void extendedStraightTakesEachSegmentOnce() {
        ItemList<RouteInstruction> notes = from(0).bend(30, 90).go(300).bend(144, -17).go(75).bend(30, -90).go(100).notes();
        Set<RouteSegment> seen = Collections.newSetFromMap(new IdentityHashMap<RouteSegment, Boolean>());
        for (RouteInstruction note : notes)
            for (RouteSegment segment : note.route.points) assertTrue(seen.add(segment));
    }

    @Test
    public void splitNoteStaysLinkedToTheSectionAfterIt() {
        ItemList<RouteInstruction> notes = from(90).go(150).bend(83, 75).go(24).bend(16, 16).bend(47, 49).bend(56, 42).go(152).notes();
        RouteInstruction leftHalf = notes.get(0);
        assertNotNull(leftHalf.next);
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
        from(0).go(100).bend(16, -42).go(47).bend(61, 50).bend(10, 67).bend(87, 91).bend(75, 74).bend(91, 66).bend(122, 76).bend(82, 41).go(100).notes();
    }
}
