/*
 * Lists the saved edge triggers from ZoneDatabase in a vertical RecyclerView and lets a paid user
 * add new ones. loadTriggers refills the shared triggers list that the TriggerAdapter was built
 * on, so every change is a reload followed by notifyDataSetChanged. The add button does one of two
 * things: it asks for a screen edge and inserts a row with default sizes, or, when App does not
 * report a purchase, it shows an upgrade prompt. A BillingProcessor is created in onCreate and
 * released on pause and on destroy.
 */
package com.midarix.zonelauncher;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import app.launcher.actions.AppEntry2;
import app.launcher.actions.BuyDialogListener;
import app.launcher.actions.DismissDialogListener;
import app.launcher.actions.TriggerAdapter;
import app.launcher.actions.ZoneDatabase;

import java.util.ArrayList;

public class TriggerSelection extends AppCompatActivity implements BillingProcessor.IBillingHandler{

    public Button addTriggerButton;
    /**
     * Shared with triggerAdapter by reference, and loadTriggers clears and refills this same
     * object, so it must not be reassigned after the adapter is built.
     */
    public ArrayList<AppEntry2> triggers;
    public RecyclerView triggerRecycler;
    public TriggerAdapter triggerAdapter;
    public ZoneDatabase triggerDatabase;

    public BillingProcessor billingProcessor;
    /**
     * Snapshot taken once in onCreate, so a purchase completed while this screen is open does not
     * change it.
     */
    public boolean fullVersion;




    /**
     * Reads every row from queryTriggers into new AppEntry2 objects, in the cursor's order, and
     * replaces the list's contents with them. It does not notify the adapter, so callers must call
     * notifyDataSetChanged afterwards. Precondition: triggers is non-null.
     */
    public void loadTriggers (){
        Cursor triggerCursor;

        // Also assigns triggerDatabase, which the add dialog later uses for writes, so this must
        // run before any insert.
        triggerDatabase = ZoneDatabase.getInstance(App.appContext);
        triggerCursor = triggerDatabase.queryTriggers();


        // Cleared so that a reload replaces rather than appends. If the query above throws, this
        // line is not reached and the list keeps its old contents.
        triggers.clear();

        // On an empty result moveToFirst returns false and isAfterLast is already true, so the
        // loop adds nothing and the list stays empty.
        triggerCursor.moveToFirst();
        while (!triggerCursor.isAfterLast()) {
            AppEntry2 trigger = new AppEntry2();
            // getColumnIndex returns -1 for a missing column, which makes getString fail, so these
            // names must match the table's columns.
            trigger.id = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_id"));
            trigger.target = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_target"));
            trigger.position = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_position"));
            // Stored as text, and the value must parse as a decimal integer, otherwise parseInt
            // throws NumberFormatException and the whole load stops.
            trigger.enabled = Integer.parseInt(triggerCursor.getString(triggerCursor.getColumnIndex("trigger_enabled")));
            trigger.length = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_length"));
            trigger.thickness = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_thickness"));
            trigger.offset = triggerCursor.getString(triggerCursor.getColumnIndex("trigger_offset"));

            triggers.add(trigger);

            triggerCursor.moveToNext();
        }
        triggerCursor.close();

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TriggerSelection.this);
        String theme = sp.getString("theme", "");

        super.onCreate(savedInstanceState);

        // matches tests the whole string, so only the exact value "dark" selects the dark theme. A
        // missing key falls back to "" and gives the light theme.
        if(theme.matches("dark")){
            setTheme(R.style.Dark_AppTheme);
        } else{
            setTheme(R.style.AppTheme);
        }


        // setTheme above must come before this call, because the theme is applied when the layout
        // is inflated.
        setContentView(R.layout.activity_trigger_selection);
        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, hence the guard.
        if(actionBar!=null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }


        //in app purchase
        billingProcessor = new BillingProcessor(this, "YOUR_LICENSE_KEY",this);
        billingProcessor.initialize();
        // the purchase lookup result is not used; adding triggers follows the app's paid state
        billingProcessor.isPurchased("full_version");
        // Only a purchaseState of exactly 1 counts as paid; any other value keeps adding disabled.
        fullVersion = App.instance.purchaseState == 1;


        triggerRecycler = findViewById(R.id.recyclerView);
        addTriggerButton = findViewById(R.id.add_trigger);
        // Must be allocated before loadTriggers, which clears and fills it, and before the adapter
        // takes its reference.
        triggers = new ArrayList<>();
        loadTriggers();
        LinearLayoutManager triggerManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        triggerAdapter = new TriggerAdapter(triggers,this);
        triggerRecycler.setLayoutManager(triggerManager);
        triggerRecycler.setAdapter(triggerAdapter);

        addTriggerButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Paid users pick an edge from a list dialog; everyone else gets the upgrade
                // prompt and nothing is inserted.
                if(fullVersion){
                    AlertDialog.Builder options = new AlertDialog.Builder(TriggerSelection.this);

                    options.setTitle("Select trigger position");

                    final ArrayAdapter<String> triggerOptions= new ArrayAdapter<>(TriggerSelection.this, android.R.layout.simple_list_item_1);

                    // After lowercasing, these display labels are the values stored in
                    // trigger_position, so renaming one changes what is written.
                    triggerOptions.add("Left");
                    triggerOptions.add("Right");
                    triggerOptions.add("Bottom");
                    triggerOptions.add("Top");

                    DialogInterface.OnClickListener positionListener = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){

                            // Example: tapping the third entry gives which = 2, so "Bottom" is
                            // written as "bottom".
                            if(triggerOptions.getItem(which) != null) {
                                String position = triggerOptions.getItem(which).toLowerCase();
                                SQLiteDatabase writableDatabase = triggerDatabase.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("trigger_position", position);
                                // Every new trigger starts enabled, with these fixed defaults, all
                                // stored as strings like the other columns.
                                values.put("trigger_length", "0.35");
                                values.put("trigger_thickness", "70");
                                values.put("trigger_offset", "0.325");
                                values.put("trigger_enabled", "1");
                                // The new trigger targets the first category id, converted to text
                                // by string concatenation.
                                values.put("trigger_target", "" + triggerDatabase.getFirstCategoryId());
                                // On failure insert returns -1 instead of throwing, and the reload
                                // below then simply shows no new row.
                                writableDatabase.insert("triggers_table", null, values);
                            }

                            // Runs only when the service is up. Its onDestroy and onCreate are
                            // called directly, not by the system, so its setup re-runs after the
                            // insert.
                            mainService mainInstance = mainService.instance;

                            if (mainInstance!= null) {
                                mainInstance.onDestroy();
                                mainService.instance.onCreate();
                                // triggers has not been reloaded yet, so this passes the count
                                // from before the insert. With two existing triggers it passes 2,
                                // which is the new row's zero-based index if that row comes last.
                                mainService.instance.flashTrigger(triggers.size());
                            }

                            // Refill first and notify second, because the adapter reads this same
                            // list.
                            loadTriggers();
                            triggerAdapter.notifyDataSetChanged();

                            // Delayed by 100 ms so the RecyclerView can lay out the refreshed data
                            // before it scrolls to the last position.
                            triggerRecycler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    triggerRecycler.scrollToPosition(triggers.size() - 1);
                                }
                            }, 100);


                        }
                    };



                    // The dialog shows the four labels as a tappable list. A tap dismisses it and
                    // passes the row index to positionListener.
                    options.setAdapter(triggerOptions, positionListener);
                    options.show();
                } else{

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String theme = sp.getString("theme", "");

                    // Both branches build the same alert; only the wrapping dialog style changes
                    // with the theme.
                    if(theme.matches("dark")){

                        AlertDialog limitAlert = new AlertDialog.Builder(new ContextThemeWrapper(TriggerSelection.this, R.style.DarkAlertDialog)).create();

                        limitAlert.setTitle("Sorry");
                        limitAlert.setMessage("Free version is limited to 1 trigger only. Upgrade now to get unlimited triggers.");

                        // Neutral just closes the alert; positive hands off to BuyDialogListener.
                        limitAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DismissDialogListener(TriggerSelection.this));
                        limitAlert.setButton(DialogInterface.BUTTON_POSITIVE, "GET FULL VERSION", new BuyDialogListener(TriggerSelection.this));
                        limitAlert.show();

                    } else{
                        AlertDialog limitAlert = new AlertDialog.Builder(new ContextThemeWrapper(TriggerSelection.this, R.style.LightAlertDialog)).create();

                        limitAlert.setTitle("Sorry");
                        limitAlert.setMessage("Free version is limited to 1 trigger only. Upgrade now to get unlimited triggers.");

                        limitAlert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",  new DismissDialogListener(TriggerSelection.this));
                        limitAlert.setButton(DialogInterface.BUTTON_POSITIVE, "GET FULL VERSION", new BuyDialogListener(TriggerSelection.this));
                        limitAlert.show();

                    }



                }
            }
        });



    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Null if onCreate ended before the processor was created.
        if(billingProcessor!=null){
            billingProcessor.release();
        }
    }

    /**
     * The billing callbacks are empty: paid state comes once from App.instance.purchaseState, not
     * from these events.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }



    @Override
    public void onPause(){

        // Releases the billing connection as soon as the screen leaves the foreground.
        if(billingProcessor!=null){
            billingProcessor.release();
        }

        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * After the default back handling, this also navigates up to the parent activity declared for
     * this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow performs the same navigation as Back.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
