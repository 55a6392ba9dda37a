/*
 * Finds the shortest walking route between two nodes and turns it into a MapRoute. The four public
 * entry points reduce booths or route points to node ids and optional captions, then call route.
 * route rereads the whole routeEdges table on each call into an adjacency map and runs the
 * shortest-path search from the start, polling the listener once per settled node. It walks the
 * predecessor map back from the end to get the path, and builds the points and localized steps
 * from it. No state is kept between calls.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.PlaceConveniences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Shortest routes over the show's walkway graph: nodes are routePoints (serverId, placeId, x, y),
 * edges are routeEdges (fromId, toId, weight), walkable both ways. A booth's node is its
 * routePointId. Each call returns null when an end is null, no route joins the ends or the
 * listener reports the routing cancelled.
 */
public class MapRouter {

	/**
	 * Polled at the start of each search step; returning true makes route return null right then,
	 * before any points or steps are built.
	 */
	public interface RoutingCancelledListener {
		boolean isRoutingCancelled();
	}

	public static MapRoute routeFromBooth(Context ctx, BoothWrapper start, BoothWrapper end, RoutingCancelledListener listener) {
		if (start == null || end == null) {
			return null;
		}
		// Only booths carry captions, so only a booth end gets a name here; a RoutePoint end
		// passes null and falls back to the point name.
		return route(ctx, start.routePointId, end.routePointId, start.fullCaption, end.fullCaption, listener);
	}

	public static MapRoute routeFromBooth(Context ctx, BoothWrapper start, RoutePoint end, RoutingCancelledListener listener) {
		if (start == null || end == null) {
			return null;
		}
		return route(ctx, start.routePointId, end.serverId, start.fullCaption, null, listener);
	}

	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, BoothWrapper end, RoutingCancelledListener listener) {
		if (start == null || end == null) {
			return null;
		}
		return route(ctx, start.serverId, end.routePointId, null, end.fullCaption, listener);
	}

	public static MapRoute routeFromPoint(Context ctx, RoutePoint start, RoutePoint end, RoutingCancelledListener listener) {
		if (start == null || end == null) {
			return null;
		}
		return route(ctx, start.serverId, end.serverId, null, null, listener);
	}

	/**
	 * Dijkstra from startId to endId. The route holds the points in order and the steps: the
	 * start, one per leg (a leg into another place names that place), and the arrival. Names
	 * default to "point <id>".
	 */
	static MapRoute route(Context ctx, String startId, String endId, String startName, String endName, RoutingCancelledListener listener) {
		if (startId == null || endId == null) {
			return null;
		}
		// Maps a node id to its neighbours and the lightest known weight to each; every row is
		// linked in both directions.
		HashMap<String, HashMap<String, Double>> edges = new HashMap<String, HashMap<String, Double>>();
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT fromId, toId, weight FROM routeEdges", null);
		while (c.moveToNext()) {
			// The weight column is read as text and parsed, so a non-numeric or null value throws
			// out of route.
			double weight = Double.parseDouble(c.getString(2));
			link(edges, c.getString(0), c.getString(1), weight);
			link(edges, c.getString(1), c.getString(0), weight);
		}

		// distance holds the best known cost of each reached node, previous the node it was
		// reached from, and done the settled nodes whose cost is final.
		HashMap<String, Double> distance = new HashMap<String, Double>();
		HashMap<String, String> previous = new HashMap<String, String>();
		HashSet<String> done = new HashSet<String>();
		distance.put(startId, 0.0);
		while (true) {
			if (listener != null && listener.isRoutingCancelled()) {
				return null;
			}
			// Scans every reached node for the cheapest unsettled one, so each step costs time in
			// proportion to the reached nodes; with a tie, the first one the map iterates wins,
			// because the test is strict.
			String node = null;
			for (Map.Entry<String, Double> e : distance.entrySet()) {
				if (!done.contains(e.getKey()) && (node == null || e.getValue() < distance.get(node))) {
					node = e.getKey();
				}
			}
			// null means every reachable node is settled. Picking the end means its cost is final,
			// so the search stops early; when startId equals endId it stops at once with a
			// one-point path.
			if (node == null || node.equals(endId)) {
				break;
			}
			done.add(node);
			if (edges.containsKey(node)) {
				for (Map.Entry<String, Double> e : edges.get(node).entrySet()) {
					// Example: node A settled at 3.0 with an edge to B of weight 2.5 gives 5.5,
					// stored for B with previous A only if B is unreached or was costlier.
					double d = distance.get(node) + e.getValue();
					if (!distance.containsKey(e.getKey()) || d < distance.get(e.getKey())) {
						distance.put(e.getKey(), d);
						previous.put(e.getKey(), node);
					}
				}
			}
		}
		// The end never entered distance, so no edge chain links it to the start.
		if (!distance.containsKey(endId)) {
			return null;
		}

		ArrayList<String> path = new ArrayList<String>();
		// The start has no previous entry, which ends the walk; previous {C→B, B→A} gives [C, B,
		// A], reversed to [A, B, C].
		for (String node = endId; node != null; node = previous.get(node)) {
			path.add(node);
		}
		Collections.reverse(path);

		MapRoute route = new MapRoute();
		CoreAppsDatabase db = CoreAppsDatabase.getInstance(ctx);
		for (String id : path) {
			// load can yield null for an id missing from routePoints; the null stays in the list
			// so indices keep matching path, and the step loop checks for it.
			route.points.add(db.load(RoutePoint.class, "serverId = ?", new String[] { id }));
		}
		route.steps.add(SyncEngine.localizeString(ctx, "Start at") + " " + (startName != null ? startName : pointName(ctx, startId)));
		for (int i = 1; i < path.size(); i++) {
			RoutePoint from = route.points.get(i - 1);
			RoutePoint to = route.points.get(i);
			// The leg weight is the lightest one link stored, which is the one the search used; it
			// is rounded to a whole number, so 12.6 prints as 13.
			long legLength = Math.round(edges.get(path.get(i - 1)).get(path.get(i)));
			String step = SyncEngine.localizeString(ctx, "Walk") + " " + legLength + " " + SyncEngine.localizeString(ctx, "to") + " " + pointName(ctx, path.get(i));
			// A place name is added only when the next point has a placeId that differs from the
			// previous point's; an unknown point on either side gives a plain step.
			if (to != null && from != null && to.placeId != null && !to.placeId.equals(from.placeId)) {
				Place place = PlaceConveniences.getPlaceMatching(ctx, "serverId = ?", new String[] { to.placeId });
				if (place != null) {
					step += " (" + place.name + ")";
				}
			}
			route.steps.add(step);
		}
		route.steps.add(SyncEngine.localizeString(ctx, "Arrive at") + " " + (endName != null ? endName : pointName(ctx, endId)));
		return route;
	}

	/**
	 * Duplicate rows for one pair keep the lower weight: 5 then 3 stores 3, and 3 then 5 keeps 3.
	 */
	private static void link(HashMap<String, HashMap<String, Double>> edges, String from, String to, double weight) {
		if (!edges.containsKey(from)) {
			edges.put(from, new HashMap<String, Double>());
		}
		Double known = edges.get(from).get(to);
		if (known == null || weight < known) {
			edges.get(from).put(to, weight);
		}
	}

	private static String pointName(Context ctx, String id) {
		return SyncEngine.localizeString(ctx, "point") + " " + id;
	}
}
