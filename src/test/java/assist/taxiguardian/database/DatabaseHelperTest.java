package assist.taxiguardian.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	private static TripModel trip(int tripID, String from) {
		TripModel trip = new TripModel();
		trip.setTripID(tripID);
		trip.setTripFromAddress(from);
		return trip;
	}

	private static LocationModel location(long time, double lat, int userID) {
		LocationModel location = new LocationModel();
		location.setLocationDateTime(time);
		location.setLocationLatitude(lat);
		location.setUserID(userID);
		return location;
	}

	@Test
	public void nextTripIsTheLowestIDAndADuplicatedTripIsNotFound() {
		db.emptyTrips();
		db.addTrip(trip(30, "c"));
		db.addTrip(trip(10, "a"));
		db.addTrip(trip(20, "b"));
		assertEquals(10, db.getNextTrip().getTripID());
		assertEquals("b", db.getTripByID(20).getTripFromAddress());
		db.addTrip(trip(20, "b"));
		assertEquals(0, db.getTripByID(20).getTripID());
		db.removeTrip(10);
		assertEquals(20, db.getNextTrip().getTripID());
		db.emptyTrips();
		assertEquals(0, db.getNextTrip().getTripID());
	}

	@Test
	public void locationCutoffsAndTheUserFilter() {
		db.emptyLocations();
		db.addLocation(location(999, 1, 7));
		db.addLocation(location(1000, 2, 7));
		db.addLocation(location(1500, 3, 7));
		db.addLocation(location(2000, 4, 8));
		assertEquals(1, db.getLocations(1000, 7).size());
		assertEquals(3, db.getLocations(998, 7).get(0).getLocationLatitude(), 0);
		assertEquals(3, db.getLastLocations(0, 7).getLocationLatitude(), 0);
		assertEquals(0, db.getLastLocations(1500, 7).getLocationDateTime());
		db.removeOldLocations(1000, 7);
		assertEquals(2, db.getLocations(0, 7).size());
		assertEquals(1, db.getLocations(0, 8).size());
		db.removeLocation(7);
		assertEquals(0, db.getLocations(0, 7).size());
	}
}
