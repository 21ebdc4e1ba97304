/*
 * Helpers that work the survey screens as a user would, shared by the survey job tests through
 * inheritance. Taps pass time for the app's 2 s double-tap guard and then run the main looper;
 * spinner, radio and list picks act on views directly; finished child screens have their results
 * handed back by hand; the camera is played by writing a JPEG where the capture intent points; GPS
 * fixes are simulated through LocationManager. A test typically chains home, openSetup or
 * startSurvey, then cell with type, choose or tapRadio, and ends with saveDraft or
 * submitComplete52. The one piece of per-test state is the S3 transfer pool, which
 * uploadsFinishAtOnce replaces and restoreUploadPool puts back after each test.
 */
package com.braravia.rspohcv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braravia.rspohcv.AppTestBase;
import com.braravia.rspohcv.R;
import com.braravia.rspohcv.helpers.util.CacheManagerUtil;
import com.braravia.rspohcv.viewmodels.model.DropdownAnswer;
import com.braravia.rspohcv.viewmodels.model.Farmer;
import com.braravia.rspohcv.viewmodels.model.Question;
import com.braravia.rspohcv.views.adapter.NewImageRecyclerViewAdapter;
import com.google.common.util.concurrent.MoreExecutors;
import com.mapbox.maps.MapView;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;

import org.junit.After;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Drives the survey screens as a user does (shared by the survey job tests). */
public abstract class SurveyDriver extends AppTestBase {

    /**
     * The reflected static field and the executor it held before the swap. uploadPool stays null
     * in tests that never swap it.
     */
    private Field uploadPool;
    private Object devicePool;

    /**
     * The AWS SDK's transfer pool runs each upload as it is started, so the upload has finished
     * before the app attaches its listener, as a quick upload can on a device.
     */
    protected void uploadsFinishAtOnce() throws Exception {
        // Reads the static field TransferThreadPool.executorMainTask by reflection and saves its
        // value before overwriting it. A direct executor runs each submitted task on the
        // submitting thread before submit returns.
        uploadPool = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferThreadPool")
                .getDeclaredField("executorMainTask");
        uploadPool.setAccessible(true);
        devicePool = uploadPool.get(null);
        uploadPool.set(null, MoreExecutors.newDirectExecutorService());
    }

    @After
    public void restoreUploadPool() throws Exception {
        // Restores the saved executor only when this test replaced it.
        if (uploadPool != null) {
            uploadPool.set(null, devicePool);
        }
    }

    /** Ana logged in, on Home with her farmers cached. */
    protected Activity home() {
        // Grants location and camera before launch, then waits until the farmer list is cached,
        // because the tests pick farmers by name next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        cacheLoggedInUser("ana@example.com", "ABC123");
        Activity home = launch();
        waitUntil(() -> CacheManagerUtil.getUserData(app).getFarmerList() != null);
        return home;
    }

    /** Home's "Create new field report": the setup screen with its farmers. */
    protected Activity openSetup(Activity home) {
        tap(home.findViewById(R.id.button_create_new_field_report));
        Activity setup = follow();
        // The setup screen is usable once its loading panel is gone.
        waitUntil(() -> setup.findViewById(R.id.panel_data_loading).getVisibility() == View.GONE);
        return setup;
    }

    /** A tap after the app's 2 s double-tap guards. */
    protected static void tap(View view) {
        // 2100 ms is 100 ms past the 2 s guard. idle() then runs the work the click posted to the
        // main looper.
        passTime(2100);
        view.performClick();
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper at this moment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pickFarmer(Activity setup, String fullName) {
        // Searches from the setup's content root, because choose() looks its panel and spinner up
        // under the view it is given.
        choose(setup.findViewById(android.R.id.content), R.id.panel_select_farmer, R.id.spinner_select_farmer, fullName);
    }

    protected Activity startSurvey(int typePanel, String farmer) {
        return startSurvey(home(), typePanel, farmer);
    }

    /** Setup: farmer, type (R.id.panel_survey_52 / _73), Next: the new survey. */
    protected Activity startSurvey(Activity home, int typePanel, String farmer) {
        Activity setup = openSetup(home);
        pickFarmer(setup, farmer);
        // The type panel is clicked directly, without passing time. The guarded tap is saved for
        // Next.
        setup.findViewById(typePanel).performClick();
        tap(setup.findViewById(R.id.button_next));
        return follow();
    }

    /** The question cells of a SurveyDetailActivity, one per question. */
    protected static View cell(Activity survey, int index) {
        // The index counts hidden cells too, so question numbers stay fixed whatever is shown.
        return ((ViewGroup) survey.findViewById(R.id.linear_survey_73_detail_layout)).getChildAt(index);
    }

    /**
     * Sets the text directly, with no time passed and no looper run.
     */
    protected static void type(View cell, String text) {
        ((EditText) cell.findViewById(R.id.editText)).setText(text);
    }

    /** Opens a spinner's panel and picks the option with this text. */
    protected static void choose(View cell, int panelId, int spinnerId, String option) {
        cell.findViewById(panelId).performClick();
        Spinner spinner = cell.findViewById(spinnerId);
        // Starts at position 1, so position 0 is never picked. An item matches only if it is a
        // String equal to the option.
        for (int i = 1; i < spinner.getCount(); i++) {
            if (option.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Lets 50 ms pass after the selection before returning, so posted work such as the
                // selection callback can run.
                passTime(50);
                return;
            }
        }
        // Fails with the missing option's text when the spinner has no such entry.
        throw new AssertionError("no option " + option);
    }

    protected static void choose(View cell, String option) {
        choose(cell, R.id.panel_spinner, R.id.spinner, option);
    }

    /** Taps Yes / No / n/a (R.id.panel_radioButton_...) of a radio cell. */
    protected static void tapRadio(View cell, int panelId) {
        // Unlike tap(), passes no time before clicking, so a radio tapped within 2 s of a guarded
        // tap may need passTime first.
        cell.findViewById(panelId).performClick();
        idle();
    }

    /** Hands a finished child's result back to the activity that started it. */
    protected static void returnResult(Activity caller, Activity child) {
        // Asserts the child finished, then delivers its result code and intent to the caller
        // against the intent that started the child.
        assertEquals(true, child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Picks options of a multiple-choice cell in MultipleChoiceListActivity. */
    protected void multiChoose(Activity survey, View cell, String... options) {
        tap(cell.findViewById(R.id.editText));
        Activity list = follow();
        ListView listView = list.findViewById(R.id.listView_options);
        for (String option : options) {
            for (int i = 0; i < listView.getCount(); i++) {
                if (option.equals(((DropdownAnswer) listView.getItemAtPosition(i)).getAnswer())) {
                    listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
                }
            }
        }
        tap(list.findViewById(R.id.button_save));
        returnResult(survey, list);
    }

    protected static RecyclerView photoStrip(View cell) {
        passTime(50);
        return cell.findViewById(R.id.recyclerView_captured_photo);
    }

    /**
     * Taps the strip's capture tile and plays the camera: writes a JPEG at the FileProvider file
     * the capture intent names (its one root: external files' Pictures/) and returns RESULT_OK.
     */
    protected void takePhoto(Activity host, RecyclerView strip) {
        // Turns on the camera feature, then scrolls to the strip's last item, where the capture
        // tile is expected to be.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
        passTime(50);
        View tile = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            int position = strip.getChildAdapterPosition(strip.getChildAt(i));
            // The capture tile is the visible child whose image entry is null. If several are
            // visible, the last one wins.
            if (((NewImageRecyclerViewAdapter) strip.getAdapter()).getSurveyImageList().get(position) == null) {
                tile = strip.getChildAt(i);
            }
        }
        assertNotNull("no capture tile", tile);
        tap(tile.findViewById(R.id.imageView_thumbnail));
        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's first segment names the FileProvider root, and its last segment is the
        // file name inside the external Pictures directory.
        assertEquals("pictures", output.getPathSegments().get(0));
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64×48 bitmap saved as JPEG at quality 90 stands for the camera's picture.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Returns RESULT_OK with no data, so the app must read the file it named itself.
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, null);
        passTime(50);
    }

    /** Taps okay on the app's dialog shown last; a dialog of an activity that finished goes with it. */
    protected static void okay() {
        Dialog dialog = promptDialog();
        tap(dialog.findViewById(R.id.button_okay));
        // Unwraps ContextWrappers until it reaches the Activity that owns the dialog, or runs out
        // of wrappers.
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // A dialog whose activity is finishing is dismissed by hand, so it stops being the dialog
        // found by later checks.
        if (owner instanceof Activity && ((Activity) owner).isFinishing()) {
            dialog.dismiss();
        }
    }

    protected static String dialogTitle() {
        // Returns null when no dialog is found, and otherwise the text of its title view.
        return promptDialog() == null ? null : ((TextView) promptDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    /** Offline, the setup screen creates the farmer (cached, id 0); online again, type and Next. */
    protected Activity startSurveyForOfflineFarmer(Activity home, int typePanel, String registerNo) {
        // While offline the setup screen creates the farmer locally, and the cache gives it id 0.
        // Coming back online before Next lets the submission reach the backend.
        setOnline(false);
        Activity setup = openSetup(home);
        tap(setup.findViewById(R.id.textView_create_new_farmer));
        ((EditText) setup.findViewById(R.id.editText_first_name)).setText("Made");
        ((EditText) setup.findViewById(R.id.editText_last_name)).setText("Wirawan");
        ((EditText) setup.findViewById(R.id.editText_registration_number)).setText(registerNo);
        setup.findViewById(R.id.panel_radioButton_individual).performClick();
        tap(setup.findViewById(R.id.button_create));
        setOnline(true);
        assertEquals(0, cachedFarmer(registerNo).getId());
        setup.findViewById(typePanel).performClick();
        tap(setup.findViewById(R.id.button_next));
        return follow();
    }

    /** Home's farmer row, FieldSurveysActivity's tab (0 drafts, 1 rejected, 2 submitted), first row. */
    protected Activity openFirstReport(Activity home, String farmer, int tab, int listId) {
        ListView farmers = home.findViewById(R.id.listView_farmer);
        // Waits for farmer rows, then clicks every row whose full name matches.
        waitUntil(() -> farmers.getCount() > 0);
        for (int i = 0; i < farmers.getCount(); i++) {
            if (farmer.equals(((Farmer) farmers.getItemAtPosition(i)).getFullName())) {
                farmers.performItemClick(farmers.getAdapter().getView(i, null, farmers), i, i);
            }
        }
        Activity reports = follow();
        ((ViewPager) reports.findViewById(R.id.viewPager_field_report)).setCurrentItem(tab);
        waitUntil(() -> reports.findViewById(listId) != null && ((ViewGroup) reports.findViewById(listId)).getChildCount() > 0);
        tap(((ViewGroup) reports.findViewById(listId)).getChildAt(0).findViewById(R.id.panel_field_report_details));
        Activity report = follow();
        // The report is ready once its loading panel is gone or hidden. Screens without that panel
        // pass at once.
        waitUntil(() -> report.findViewById(R.id.panel_data_loading) == null
                || report.findViewById(R.id.panel_data_loading).getVisibility() != View.VISIBLE);
        return report;
    }

    protected Activity openFirstDraft(Activity home, String farmer) {
        return openFirstReport(home, farmer, 0, R.id.recyclerView_field_report_draft);
    }

    protected Farmer cachedFarmer(String registerNo) {
        for (Farmer farmer : CacheManagerUtil.getUserData(app).getFarmerList()) {
            if (farmer.getRegisterNo().equals(registerNo)) {
                return farmer;
            }
        }
        // Returns null when no cached farmer has this number, so callers that chain getters fail
        // on it.
        return null;
    }

    /** Toolbar Save: the question list of the farmer's newest draft, as cached. */
    protected List<Question> saveDraft(Activity survey, String registerNo) {
        tap(survey.findViewById(R.id.toolbar_right_icon));
        // Takes the farmer's first cached survey as the draft just saved, since saved drafts are
        // listed first.
        return cachedFarmer(registerNo).getFieldSurveyList().get(0).getSurveyInfo().getQuestionAndAnswerList();
    }

    /** A GPS fix, through LocationManager (the Mapbox stand-in's location service listens there). */
    protected void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are turned on before each fix, so the first fix also
        // works.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Wall time and elapsed realtime are set to now, so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Runs the main looper so the location listeners get the fix.
        idle();
    }

    /** The plot picker, opened from "mark location" (a new plot). */
    protected Activity openPicker(View mapCell) {
        tap(mapCell.findViewById(R.id.panel_location_marking));
        Activity picker = follow();
        // Lets 100 ms pass after the picker opens, before any pins are placed.
        passTime(100);
        return picker;
    }

    /** A pin at each fix, then Finish. */
    protected void pinAndFinish(Activity picker, double[]... latLngs) {
        // Each pin needs a fix at its point before "place pin" is tapped, and every tap costs 2.1
        // s of time.
        for (double[] latLng : latLngs) {
            fix(latLng[0], latLng[1]);
            tap(picker.findViewById(R.id.textView_place_pin));
        }
        finishPlot(picker);
    }

    protected static void finishPlot(Activity picker) {
        tap(picker.findViewById(R.id.textView_finish));
        // Finish is done once the picker's Save has a click listener.
        waitUntil(() -> picker.findViewById(R.id.button_save).hasOnClickListeners());
    }

    protected static void savePlot(Activity host, Activity picker) {
        tap(picker.findViewById(R.id.button_save));
        returnResult(host, picker);
    }

    /** The map's point annotation manager (the last one made). */
    protected static PointAnnotationManager pointManager(View mapView) {
        AnnotationPlugin plugin = ((MapView) mapView).getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
        PointAnnotationManager last = null;
        // Keeps the last PointAnnotationManager among the plugin's managers, or null if there is
        // none.
        for (Object manager : plugin.getAnnotationManagers()) {
            last = manager instanceof PointAnnotationManager ? (PointAnnotationManager) manager : last;
        }
        return last;
    }

    protected static List<PointAnnotation> markers(View mapView) {
        PointAnnotationManager manager = pointManager(mapView);
        // An empty list stands in for the list of a manager that does not exist.
        return manager == null ? new ArrayList<>() : manager.getAnnotations();
    }

    /** Every required 5.2 answer but the last note (cell 15). */
    protected void fillRequired52(Activity survey) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        type(cell(survey, 0), "North block");
        // A planting year 4 years back matches the "3-5 years" palm age chosen next.
        choose(cell(survey, 1), String.valueOf(year - 4));
        choose(cell(survey, 2), "3-5 years");
        // Yes on cell 3 shows cell 4, which takes a month and then a year.
        tapRadio(cell(survey, 3), R.id.panel_radioButton_yes);
        choose(cell(survey, 4), R.id.panel_spinner1, R.id.spinner1, "March");
        choose(cell(survey, 4), R.id.panel_spinner2, R.id.spinner2, String.valueOf(year + 3));
        tapRadio(cell(survey, 5), R.id.panel_radioButton_no);
        // Yes on cell 6 keeps cell 7 hidden, so it is left unanswered.
        tapRadio(cell(survey, 6), R.id.panel_radioButton_yes);
        tapRadio(cell(survey, 8), R.id.panel_radioButton_not_applicable);
        tapRadio(cell(survey, 9), R.id.panel_radioButton_no);
        multiChoose(survey, cell(survey, 10), "Forest", "River");
        // Cells 11 to 13 are not filled. Cell 14 explains the missing photo instead.
        type(cell(survey, 14), "No camera at hand");
    }

    /** Fills, submits and confirms a 5.2 survey; waits for the success dialog. */
    protected void submitComplete52(Activity survey) {
        fillRequired52(survey);
        // The last note completes the survey. Save then opens the confirm dialog, and okay()
        // confirms it.
        type(cell(survey, 15), "Bordered by a river");
        tap(survey.findViewById(R.id.button_save));
        okay();
        waitUntil(() -> survey.getString(R.string.dialog_title_survey_submitted).equals(dialogTitle()));
    }

    protected static void assertClass(String simpleName, Activity activity) {
        // Compares simple class names, so screens need no class import here.
        assertEquals(simpleName, activity.getClass().getSimpleName());
    }
}
