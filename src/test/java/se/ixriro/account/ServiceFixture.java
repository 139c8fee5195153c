package se.ixriro.account;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.stubs.WebServiceStub;

/** The web-service stub (one per test JVM), logged-in accounts and stored workouts for the account tests. */
public final class ServiceFixture {
    private static WebServiceStub stub;

    public static synchronized WebServiceStub stub() throws IOException {
        if (stub == null) {
            stub = WebServiceStub.start(Integer.getInteger("ixriro.stub.port"));
        }
        return stub;
    }

    /** Makes the account of the type current and signs it in at the stub with a password. */
    public static AccountService loggedIn(String type, String username) throws IOException {
        stub();
        AccountService account = AccountRegistry.selectByType(type);
        account.authorize(username, "secret");
        return account;
    }

    /** Stores a workout with the given description and fixes (one a second, 1 m apart in latitude). */
    public static Uri addWorkout(Context context, String description, int fixes) {
        ContentValues workout = new ContentValues();
        workout.put("date", 1000000000000L);
        workout.put("mode", 0);
        workout.put("description", description);
        workout.put("distance", 5000);
        workout.put("duration", 1800000);
        Uri uri = context.getContentResolver().insert(WorkoutContentProvider.buildUri(context, "running_workouts"), workout);
        for (int i = 0; i < fixes; i++) {
            ContentValues fix = new ContentValues();
            fix.put("latitude", 59.3 + i * 0.00001);
            fix.put("longitude", 18.07);
            fix.put("altitude", 12.5);
            fix.put("speed", 3.0);
            fix.put("accuracy", 5.0);
            fix.put("time", 1000L * (i + 1));
            context.getContentResolver().insert(Uri.withAppendedPath(uri, "locations"), fix);
        }
        return uri;
    }
}
