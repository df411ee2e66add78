/*
 * Pins the rules pushes follow. decide turns a push's key-value map and the user's filter into a
 * Decision carrying colour, channel and flags. gate then lets a shown decision through or not
 * against the remembered State and the current time, and chooses how it notifies. writeState and
 * readState persist that state. Radar objects sit straight north of a border along latitude 52, so
 * each kilometre is KM degrees, and times are millisecond counts from 0, so the windows can be
 * stepped through exactly.
 */
package pl.belrilio.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that pushes are decided, gated and remembered by. */
@RunWith(RobolectricTestRunner.class)
public class VariantBTest {

  /**
   * For example, 52 + 24 * KM places an object 24 km north of the border.
   */
  private static final double KM = 1 / 111.0; // degrees of latitude per km on the border's scale
  private static final long MIN = 60 * 1000L;

  // ─── decide ─────────────────────────────────────────────────────────────

  @Test
  public void borderAndPowiatUseTheirOwnThresholds() {
    // In border mode 24 km is red, 40 km orange and 90 km yellow; 110 km is beyond every band and
    // not shown.
    VariantB.Filter border = border(4);
    assertEquals("red", radar(border, 52 + 24 * KM, "{}").color);
    assertEquals("orange", radar(border, 52 + 40 * KM, "{}").color);
    assertEquals("yellow", radar(border, 52 + 90 * KM, "{}").color);
    assertFalse(radar(border, 52 + 110 * KM, "{}").show);

    // Powiat mode, with its reference point on the border at longitude 22, uses wider bands: 40 km
    // is already red, 140 km is still yellow, 160 km is not shown.
    VariantB.Filter powiat = border(4);
    powiat.mode = "powiat";
    powiat.hasRef = true;
    powiat.refLat = 52;
    powiat.refLng = 22;
    assertEquals("red", radar(powiat, 52 + 40 * KM, "{}").color);
    assertEquals("yellow", radar(powiat, 52 + 140 * KM, "{}").color);
    assertFalse(radar(powiat, 52 + 160 * KM, "{}").show);
    // Without a reference point the powiat mode measures from the border.
    powiat.hasRef = false;
    // So 40 km falls back to the border's orange band.
    assertEquals("orange", radar(powiat, 52 + 40 * KM, "{}").color);
  }

  @Test
  public void etaFloorAndMaxLevelCap() {
    VariantB.Filter filter = border(4);
    // At 300 km distance alone shows nothing, but an ETA of 15 minutes makes the alert red and
    // critical; 16 minutes does not.
    VariantB.Decision near = radar(filter, 52 + 300 * KM, "{\"etaMin\":15}");
    assertEquals("red", near.color);
    assertEquals("alarm_krytyczny", near.channel);
    assertTrue(near.critical);
    assertFalse(radar(filter, 52 + 300 * KM, "{\"etaMin\":16}").show);
    // maxLevel only lowers the colour: red at 10 km becomes orange, and the ETA's red becomes
    // yellow; at 40 km a cap of red does not lift orange.
    assertEquals("orange", radar(filter, 52 + 10 * KM, "{\"maxLevel\":\"orange\"}").color);
    assertEquals("yellow",
        radar(filter, 52 + 300 * KM, "{\"etaMin\":5,\"maxLevel\":\"yellow\"}").color);
    assertEquals("orange", radar(filter, 52 + 40 * KM, "{\"maxLevel\":\"red\"}").color);
  }

  @Test
  public void pushLevelSetsTheMinimums() {
    // pushLevel 1 hides even red at the border, 2 shows red only, and 3 adds orange but not yellow
    // at 90 km.
    assertFalse(radar(border(1), 52, "{}").show);
    assertTrue(radar(border(2), 52, "{}").show);
    assertFalse(radar(border(2), 52 + 40 * KM, "{}").show);
    VariantB.Decision orange = radar(border(3), 52 + 40 * KM, "{}");
    assertEquals("alarm_ostrzegawczy", orange.channel);
    assertFalse(radar(border(3), 52 + 90 * KM, "{}").show);

    // Predictions need pushLevel 2 and go on the warning channel; sirens need pushLevel 4.
    assertFalse(decide(border(1), "kind", "prediction").show);
    assertEquals("alarm_ostrzegawczy", decide(border(2), "kind", "prediction").channel);
    assertFalse(decide(border(3), "kind", "siren").show);
    assertTrue(decide(border(4), "kind", "siren").show);

    // For RCB alerts the alert's own level counts: level 3 shows even at pushLevel 1, level 2 does
    // not, and level 1 needs pushLevel 4. A red colour picks the critical channel, and an rcb
    // field that is not JSON hides the push.
    assertFalse(rcb(border(1), 2, "orange").show);
    assertTrue(rcb(border(1), 3, "orange").show);
    assertFalse(rcb(border(3), 1, "orange").show);
    assertTrue(rcb(border(4), 1, "orange").show);
    assertEquals("alarm_krytyczny", rcb(border(2), 2, "red").channel);
    assertFalse(decide(border(4), "kind", "rcb", "rcb", "nie-json").show);
  }

  @Test
  public void powiatDecidesQuestionsAndSirens() {
    VariantB.Filter filter = border(4);
    filter.mode = "powiat";
    filter.powiat = "siedlecki";
    // In powiat mode a question is shown, silently on the info channel, only when its report names
    // the user's powiat.
    VariantB.Decision question =
        decide(filter, "kind", "pytanie", "report", "{\"powiat\":\"siedlecki\"}");
    assertEquals("informacja", question.channel);
    assertTrue(question.silent);
    assertFalse(decide(filter, "kind", "pytanie", "report", "{\"powiat\":\"lukowski\"}").show);
    // A siren tied to another powiat is hidden, while a siren with no report is shown.
    assertFalse(decide(filter, "kind", "siren", "report", "{\"powiat\":\"lukowski\"}").show);
    assertTrue(decide(filter, "kind", "siren").show);
    // In voivodeship mode the question is hidden even for the matching powiat, and a siren from
    // any powiat is shown.
    filter.mode = "voivodeship";
    assertFalse(decide(filter, "kind", "pytanie", "report", "{\"powiat\":\"siedlecki\"}").show);
    assertTrue(decide(filter, "kind", "siren", "report", "{\"powiat\":\"lukowski\"}").show);
  }

  @Test
  public void calmAndCancellationAreQuietAndUnknownPushesSkip() {
    // Calm and cancellation pass decide even at pushLevel 1, always silent and non-critical on the
    // info channel; gate alone then decides whether they show.
    for (String kind : new String[] {"calm", "cancellation"}) {
      VariantB.Decision d = decide(border(1), "kind", kind);
      assertEquals("informacja", d.channel);
      assertTrue(d.silent);
      assertFalse(d.critical);
    }
    // Unknown kinds, radar pushes without an object or with an object lacking lng, and a default
    // Filter with no border are all hidden.
    assertFalse(decide(border(4), "kind", "inne").show);
    assertFalse(decide(border(4), "kind", "radar").show);
    assertFalse(decide(border(4), "kind", "radar", "object", "{\"lat\":52}").show);
    assertFalse(radar(new VariantB.Filter(), 52, "{}").show);
  }

  // ─── gate ───────────────────────────────────────────────────────────────

  @Test
  public void calmOncePerWarningWithinItsWindow() {
    VariantB.State state = new VariantB.State();
    // A calm with no earlier warning is not shown.
    assertFalse(gate(state, 0, "kind", "calm").show);
    // An orange siren at 0 counts as a warning, so a calm an hour later is shown once, and a
    // second calm at 61 min is hidden.
    gate(state, 0, "kind", "siren", "level", "orange");
    assertTrue(gate(state, 60 * MIN, "kind", "calm").show);
    assertFalse(gate(state, 61 * MIN, "kind", "calm").show);
    // A yellow siren does not count as a warning, so the calm after it stays hidden; a calm later
    // than CALM_WINDOW_MS after a red siren is hidden too.
    gate(state, 100 * MIN, "kind", "siren", "level", "yellow");
    assertFalse(gate(state, 101 * MIN, "kind", "calm").show);
    gate(state, 200 * MIN, "kind", "siren", "level", "red");
    assertFalse(gate(state, 200 * MIN + VariantB.CALM_WINDOW_MS + 1, "kind", "calm").show);
  }

  @Test
  public void cancellationFindsItsSlugOrTheLatestRso() {
    VariantB.State state = new VariantB.State();
    // Three RCB alerts are shown in this order: rso-1, rso-2, inny.
    for (String slug : new String[] {"rso-1", "rso-2", "inny"}) {
      gate(state, 0, "kind", "rcb", "rcb", "{\"slug\":\"" + slug + "\"}");
    }
    // A decision left with show false stands for an RCB alert that decide filtered out; it passes
    // through gate but is not recorded as shown.
    VariantB.Decision skipped = new VariantB.Decision();
    VariantB.gate(map("kind", "rcb", "rcb", "{\"slug\":\"pominiety\"}"), skipped, state, 0);

    // A cancellation for a shown slug passes; one for an unknown slug passes by taking the latest
    // rso- slug, here rso-2, so only rso-1 remains.
    assertTrue(gate(state, 1, "kind", "cancellation", "key", "odwolanie:inny").show);
    assertTrue(gate(state, 2, "kind", "cancellation", "key", "odwolanie:nieznany").show);
    assertEquals(Arrays.asList("rso-1"), state.shownRcbSlugs);
    // A filtered-out slug, an already cancelled slug and a key without the cancellation prefix all
    // fail, and the list stays unchanged.
    assertFalse(gate(state, 3, "kind", "cancellation", "key", "odwolanie:pominiety").show);
    assertFalse(gate(state, 4, "kind", "cancellation", "key", "odwolanie:inny").show);
    assertFalse(gate(state, 5, "kind", "cancellation", "key", "inny").show);
    assertEquals(Arrays.asList("rso-1"), state.shownRcbSlugs);
  }

  @Test
  public void radarRepeatsPassOnlyWhenMoreSevereOrExpired() {
    VariantB.State state = new VariantB.State();
    // The same key and colour a minute later is a repeat and hidden; red for the same key
    // escalates; after SHOWN_RADAR_TTL_MS the key has expired and orange rings as new.
    assertTrue(radarGate(state, 0, "a", "orange").show);
    assertFalse(radarGate(state, MIN, "a", "orange").show);
    assertEquals("escalate", radarGate(state, 2 * MIN, "a", "red").notifyMode);
    assertEquals("new",
        radarGate(state, 2 * MIN + VariantB.SHOWN_RADAR_TTL_MS + 1, "a", "orange").notifyMode);
  }

  @Test
  public void radarEpisodeRingsUpdatesAndKeepsAlive() {
    VariantB.State state = new VariantB.State();
    // Other keys at 20 and 40 min join the episode as silent updates; at 61 min, over an hour
    // after the ring but only 21 min after the last update, it rings anew; red at 70 escalates.
    assertEquals("new", radarGate(state, 0, "a", "orange").notifyMode);
    assertEquals("silentUpdate", radarGate(state, 20 * MIN, "b", "orange").notifyMode);
    assertEquals("silentUpdate", radarGate(state, 40 * MIN, "c", "orange").notifyMode);
    assertEquals("new", radarGate(state, 61 * MIN, "d", "orange").notifyMode);
    assertEquals("escalate", radarGate(state, 70 * MIN, "e", "red").notifyMode);
    // A lower colour is skipped but still counts as a warning, and does not extend the episode.
    assertFalse(radarGate(state, 80 * MIN, "f", "orange").show);
    // lastWarningAt moves to 80 min while the colour stays red, and at 101 min, 31 min after the
    // red ring, orange rings as new.
    assertEquals(80 * MIN, state.lastWarningAt);
    assertEquals("red", state.episodeColor);
    assertEquals("new", radarGate(state, 101 * MIN, "g", "orange").notifyMode);
    // A calm ends the episode.
    gate(state, 110 * MIN, "kind", "calm");
    // Only one minute after the calm, a new object rings instead of updating.
    assertEquals("new", radarGate(state, 111 * MIN, "h", "orange").notifyMode);
  }

  // ─── persistence ────────────────────────────────────────────────────────

  @Test
  public void stateSurvivesAndCorruptRecordsAreDropped() {
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(BelrilioMessagingService.PREFS, Context.MODE_PRIVATE);
    VariantB.State state = new VariantB.State();
    // A red radar alert at 5 and an RCB alert at 6 fill every kind of record before the round
    // trip.
    radarGate(state, 5, "a", "red");
    gate(state, 6, "kind", "rcb", "rcb", "{\"slug\":\"rso-1\"}");
    VariantB.writeState(prefs, state);
    VariantB.State read = VariantB.readState(prefs);
    assertEquals(5, read.lastWarningAt);
    assertEquals(state.shownRcbSlugs, read.shownRcbSlugs);
    assertEquals(state.seenRcbSlugs, read.seenRcbSlugs);
    assertEquals("a", read.shownRadar.get(0).key);
    assertEquals(5, read.shownRadar.get(0).at);
    assertEquals(5, read.episodeRungAt);

    // Each shownRadar line holds key, colour and time separated by tabs; the line with no time and
    // the one with a non-numeric time are dropped, leaving a and d. An episode record with only
    // colour and last time reads back with rungAt -1.
    prefs.edit().putString("shownRadar", "a\tred\t1\nb\tred\nc\tred\tx\nd\torange\t2")
        .putString("radarEpisode", "orange\t7").apply();
    read = VariantB.readState(prefs);
    assertEquals(2, read.shownRadar.size());
    assertEquals("d", read.shownRadar.get(1).key);
    assertEquals("orange", read.episodeColor);
    assertEquals(7, read.episodeLastAt);
    assertEquals(-1, read.episodeRungAt);

    // A non-numeric field in the episode record drops the whole episode, and a border point with
    // one coordinate drops the border.
    prefs.edit().putString("radarEpisode", "orange\tx\t1").putString("border", "[[52]]").apply();
    assertNull(VariantB.readState(prefs).episodeColor);
    assertNull(VariantB.readFilter(prefs).border);
  }

  // ─── helpers ────────────────────────────────────────────────────────────

  /** A border along latitude 52 from longitude 20 to 24. */
  private static VariantB.Filter border(int pushLevel) {
    VariantB.Filter filter = new VariantB.Filter();
    filter.mode = "voivodeship";
    filter.pushLevel = pushLevel;
    filter.border = new double[][] {{52, 20}, {52, 24}};
    return filter;
  }

  /** A radar push for an object at this latitude, with more fields of the object in extra. */
  private static VariantB.Decision radar(VariantB.Filter filter, double lat, String extra) {
    // With extra {"etaMin":15} and lat 52.1 this builds {"lat":52.1,"lng":22,"etaMin":15}:
    // substring(1) drops the extra's opening brace and keeps its closing one.
    String object = "{\"lat\":" + lat + ",\"lng\":22" + (extra.equals("{}") ? "}"
        : "," + extra.substring(1));
    return decide(filter, "kind", "radar", "object", object);
  }

  private static VariantB.Decision rcb(VariantB.Filter filter, int level, String colour) {
    // The colour goes in the level field and the numeric level inside the rcb JSON; for example,
    // rcb(f, 2, "red") sends level=red and rcb={"level":2}.
    return decide(filter, "kind", "rcb", "level", colour, "rcb", "{\"level\":" + level + "}");
  }

  private static VariantB.Decision decide(VariantB.Filter filter, String... keyValues) {
    return VariantB.decide(map(keyValues), filter);
  }

  /** The gate for a push that decide let through. */
  private static VariantB.Decision gate(VariantB.State state, long now, String... keyValues) {
    // Marks the decision as shown, as decide would have, and leaves the colour unset.
    VariantB.Decision shown = new VariantB.Decision();
    shown.show = true;
    return VariantB.gate(map(keyValues), shown, state, now);
  }

  private static VariantB.Decision radarGate(VariantB.State state, long now, String key,
      String colour) {
    // Same as gate, but with the colour a radar decision carries, since gate compares colours for
    // one key and for the episode.
    VariantB.Decision shown = new VariantB.Decision();
    shown.show = true;
    shown.color = colour;
    return VariantB.gate(map("kind", "radar", "key", key), shown, state, now);
  }

  /**
   * Keys and values alternate; a repeated key keeps its later value, and an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Map<String, String> map(String... keyValues) {
    Map<String, String> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
    return map;
  }
}
