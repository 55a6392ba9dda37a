/*
 * Tests routing between booths. graph() writes two places, route points, weighted edges and booths
 * into the show database. shown() starts the launcher at a map URI and reads the map fragment's
 * text. The last test also calls MapRouter directly. The expected text names the start booth's
 * place, then each walked edge with its weight, adding a place name when the point lies in another
 * place.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.DataTypes.BoothWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Routes between booths, opened by the map link and shown as text. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Hall A holds a-b-d (5+5) and a-c-d (2+3); Hall B's point e joins d (7). Booths 101 (a),
	 * 102 (d), 201 (e) and 301 (z, joined to nothing).
	 */
	void graph() {
		SQLiteDatabase db = TestData.showDb(ctx);
		TestData.insert(db, "places", "serverId", "pA", "name", "Hall A");
		TestData.insert(db, "places", "serverId", "pB", "name", "Hall B");
		for (String p : new String[] { "a", "b", "c", "d", "z" }) {
			TestData.insert(db, "routePoints", "serverId", p, "placeId", "pA");
		}
		TestData.insert(db, "routePoints", "serverId", "e", "placeId", "pB");
		// Each edge is stored in one direction only, but routes walk them both ways: 101 to 102
		// goes a, c, d using the "d","c" row.
		String[][] edges = { { "a", "b", "5" }, { "b", "d", "5" }, { "a", "c", "2" }, { "d", "c", "3" }, { "e", "d", "7" } };
		for (String[] edge : edges) {
			TestData.insert(db, "routeEdges", "fromId", edge[0], "toId", edge[1], "weight", edge[2]);
		}
		TestData.insert(db, "booths", "serverId", "b1", "number", "101", "placeId", "pA", "routePointId", "a");
		TestData.insert(db, "booths", "serverId", "b2", "number", "102", "placeId", "pA", "routePointId", "d");
		TestData.insert(db, "booths", "serverId", "b3", "number", "201", "placeId", "pB", "routePointId", "e");
		TestData.insert(db, "booths", "serverId", "b4", "number", "301", "placeId", "pA", "routePointId", "z");
		db.close();
	}

	static String shown(String uri) {
		ScreenRendererActivity a = TestData.startLauncher(uri);
		// The launcher's active fragment is expected to be the map fragment.
		AcceleratedMapWrapperFragment map = (AcceleratedMapWrapperFragment) a.mDelegate.getActiveFragment();
		return map.text.getText().toString();
	}

	@Test
	public void routeBetweenBoothsTakesTheShortestPath() {
		graph();
		// a-c-d costs 2+3=5 and a-b-d costs 5+5=10, so the route goes through c.
		assertEquals("Hall A\n\nStart at Booth 101\nWalk 2 to point c\nWalk 3 to point d\nArrive at Booth 102\n",
				shown("ci2017peds://map?from=101&to=102"));
	}

	@Test
	public void routeStartingInAnotherPlaceShowsThatPlace() {
		graph();
		// Booth 201 sits on point e in Hall B, so the header is Hall B. Point d is in another
		// place and carries "(Hall A)".
		assertEquals("Hall B\n\nStart at Booth 201\nWalk 7 to point d (Hall A)\nArrive at Booth 102\n",
				shown("ci2017peds://map?from=201&to=102"));
	}

	@Test
	public void noRouteSaysUnableToRoute() {
		graph();
		// Point z has no edges, so the map text stays empty and a toast reports the failure.
		assertEquals("", shown("ci2017peds://map?from=101&to=301"));
		assertEquals("Unable to Route", ShadowToast.getTextOfLatestToast());

		// a missing end, and a routing cancelled by its listener, give no route either
		BoothWrapper from = BoothWrapper.getBoothMatching(ctx, "number = ?", new String[] { "101" });
		BoothWrapper to = BoothWrapper.getBoothMatching(ctx, "number = ?", new String[] { "102" });
		// A null listener does not stop routing.
		assertNotNull(MapRouter.routeFromBooth(ctx, from, to, null));
		// With no start, there is no route.
		assertNull(MapRouter.routeFromPoint(ctx, null, to, null));
		assertNull(MapRouter.routeFromBooth(ctx, from, to, new MapRouter.RoutingCancelledListener() {
			@Override
			public boolean isRoutingCancelled() {
				return true;
			}
		}));
	}
}
