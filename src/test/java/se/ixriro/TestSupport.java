package se.ixriro;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.ixriro.account.AccountRegistry;
import se.ixriro.facebook.FacebookHelper;
import se.ixriro.provider.WorkoutStore;

/**
 * Base of the Robolectric tests. AsyncTasks run inline, so background work (such as the sample import
 * that Ixriro starts) is done when the step that starts it returns. Each test gets a new application,
 * so the process-wide statics are dropped after it.
 */
public abstract class TestSupport {
    @Before
    public void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetProcessState() throws Exception {
        reset(WorkoutStore.class, "instance");
        reset(AppEdition.class, "instance");
        reset(AccountRegistry.class, "current");
        reset(FacebookHelper.class, "session");
        reset(Ixriro.class, "tabController");
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
