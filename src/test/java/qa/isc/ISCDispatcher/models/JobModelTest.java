/*
 * Checks that JobModel objects, read from server-style JSON with the job under Object, come back
 * whole from a Parcel as an array.
 */
package qa.isc.ISCDispatcher.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobModelTest {

    @Test
    public void jobArraysSurviveAParcel() {
        JobModel first = JobModel.fromJson("{\"Object\":{\"Id\":1,\"UniqueNumber\":\"J1\"}}");
        JobModel second = JobModel.fromJson("{\"Object\":{\"Id\":2,\"UniqueNumber\":\"J2\"}}");
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new JobModel[]{first, second}, 0);
        // Rewinds to the start so that createTypedArray reads what was just written.
        parcel.setDataPosition(0);

        Object[] jobs = parcel.createTypedArray(JobModel.CREATOR);

        assertEquals(2, jobs.length);
        assertEquals("J2", ((JobModel) jobs[1]).getUniqueNumber());
        parcel.recycle();
    }
}
