/*
 * Imports the bundled sample workouts in the background, at most once per "ixriro" preferences
 * store. doInBackground checks the samples_imported flag and asks AppEdition whether samples
 * should be skipped. It then parses two raw KML resources through KmlParser and logs how long that
 * took.
 */
package se.ixriro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;

import se.ixriro.provider.KmlParser;

final class ImportSamplesTask extends AsyncTask
{
  final Ixriro ixriro;
  
  ImportSamplesTask(Ixriro ixriro)
  {
    this.ixriro = ixriro;
  }
  
  protected final Object doInBackground(Object[] params)
  {
    Ixriro.restoreAccount(ixriro);
    SharedPreferences prefs = ixriro.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
    
    if (!prefs.getBoolean("samples_imported", false))
    {
      AppEdition.getInstance(ixriro);
      if (!AppEdition.shouldSkipSamples(ixriro))
      {
        // The flag is committed before parsing starts, so a crash or a failure during import never
        // triggers a second attempt. Runs skipped by the edition leave the flag unset, so the
        // check happens again next time.
        SharedPreferences.Editor editor = ixriro.getSharedPreferences("ixriro", Context.MODE_PRIVATE).edit();
        editor.putBoolean("samples_imported", true);
        editor.commit();
        
        KmlParser kmlImport = new KmlParser(ixriro);
                
        Time now = new Time();
        now.setToNow();
        long startTime = now.toMillis(true);
        
        kmlImport.loadRawResource(R.raw.workout_sample);
        kmlImport.loadRawResource(R.raw.workout_sample_2);
        
        now.setToNow();
        Log.d("Ixriro", "import duration: " + String.valueOf(now.toMillis(true) - startTime));
      }
    }
    return null;
  }
}
