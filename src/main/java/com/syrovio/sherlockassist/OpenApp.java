/*
 * Lists the installed apps that a companion package's shared preferences mark as allowed to run,
 * and lets the user open one of them from a grid. onCreate opens those preferences and starts a
 * background Task, and builds the adapter over listviewList. The Task scans the installed packages
 * while updating a progress dialog. It keeps each package flagged true that also has a launch
 * intent, and appends it to three parallel lists. When the scan ends, the Task adds a
 * non-cancelable dialog fragment that shows either the grid or a "nothing can be opened" message.
 * Launching an app, pressing cancel or pressing back ends the activity and kills this process.
 */
package com.syrovio.sherlockassist;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenApp extends AppCompatActivity {
    PackageManager pm;
    ActivityManager am;
    SimpleAdapter adapter;
    Task task;
    GridView gv;

    SharedPreferences sp;

    List<PackageInfo> applist = new ArrayList<>();
    /**
     * Backing list of the adapter; it stays empty during the scan and is filled in one addAll at
     * its end.
     */
    List<Map<String,Object>> listviewList = new ArrayList<>();
    /**
     * Rows are collected here on the background thread, so the adapter's list is not changed while
     * the UI may read it.
     */
    ArrayList<Map<String,Object>> listviewListTemp = new ArrayList<>();
    List<ApplicationInfo> applicationInfo = new ArrayList<>();

    /**
     * Holds at most 1000 slots, indexed by grid position; it is reallocated at the start of each
     * scan.
     */
    String[] packageNames;
    Boolean[] isSelect = new Boolean[1000];
    /**
     * Stays true until at least one app has been listed; the dialog uses it to choose between a
     * message and the grid.
     */
    Boolean isEmpty = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The chooser is built anew by each start's task, so no saved dialog fragment is restored.
        super.onCreate(null);
        setContentView(R.layout.open_app_background);


        applist.clear();
        listviewList.clear();
        applicationInfo.clear();
        packageNames = new String[1000];

        Context friendContext = null;
        try {
            friendContext = createPackageContext("com.syrovio.sherlock", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the companion no app is allowed: this app's own empty "data" stands in.
            friendContext = this;
        }
        // Keys read later have the form "Run" plus a package name, with a boolean value.
        sp = friendContext.getSharedPreferences("data", Context.MODE_PRIVATE);

        // 执行异步任务
        task = new Task(this);
        // The Task constructor already shows the progress dialog on the UI thread, before the
        // background work begins.
        task.execute("");


        // The adapter is bound to listviewList while the list is still empty; rows appear once
        // onPostExecute calls notifyDataSetChanged.
        adapter = new SimpleAdapter(this,listviewList,R.layout.gridview_child_view,
                new String[] {
                        "icon",
                        "appname"
                },
                new int[] {
                        R.id.gridviewchildviewImageView,
                        R.id.gridviewchildviewTextView
                });

        // SimpleAdapter's default binding gives an ImageView only a resource id or URI text, so
        // Drawable icons are set here; returning false leaves the label to the default text
        // binding.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                if((view instanceof ImageView) && (data instanceof Drawable)) {
                    ImageView iv = (ImageView) view;
                    Drawable draw = (Drawable) data;
                    iv.setImageDrawable(draw);
                    return true;
                } else
                    return false;
            }
        });



    }

    /**
     * An inner fragment that reads the outer activity's adapter, gv and isEmpty directly; it is
     * created only after the scan has finished.
     */
    class dialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.OpenApp_openApp);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.open_app_view,null);
            // The grid is inflated again each time the dialog is built, and the shared adapter is
            // attached to it.
            gv = view.findViewById(R.id.openappviewGridLayout);
            gv.setAdapter(adapter);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pm = getPackageManager();
                    // The grid position indexes packageNames and applicationInfo directly, which holds
                    // only while they stay aligned with the adapter rows.
                    if (pm.getLaunchIntentForPackage(packageNames[position]) != null) {
                        startActivityForResult(pm.getLaunchIntentForPackage(packageNames[position]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                        finish();
                        // After the chosen app is launched, this process is killed, so nothing
                        // after this line in the activity runs.
                        Process.killProcess(Process.myPid());
                    }else{
                        // This branch covers an app that was listed during the scan but has no
                        // launch intent by the time it is tapped.
                        ApplicationInfo ai = applicationInfo.get(position);
                        Toast.makeText(OpenApp.this, String.format(getResources().getString(R.string.OpenApp_appCantOpen), pm.getApplicationLabel(ai).toString()), Toast.LENGTH_SHORT).show();
                     }
                }
            });

            // For example, if no stored flag is true, isEmpty is still true and only the message
            // is shown, even though the grid was inflated.
            if(isEmpty){
                builder.setMessage("\n" + getResources().getString(R.string.OpenApp_NoAppCanOpen) + "\n");
            }else {
                builder.setView(view);
            }
            builder.setNegativeButton(R.string.OpenApp_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The fragment is non-cancelable, so this button is the dialog's own way out.
                    exit();
                }
            });
            return builder.create();
        }
    }

    /**
     * 异步任务：加载允许运行且能够被打开的App信息
     */
    private class Task extends AsyncTask<String,Integer, String> {
        ProgressDialog pdialog;
        int progress = 0;
        public Task(Context context) {
            pdialog = new ProgressDialog(context, 0);
            pdialog.setCanceledOnTouchOutside(false);
            pdialog.setTitle(R.string.OpenApp_loading);
            pdialog.setMessage(getResources().getString(R.string.OpenApp_loadingMessage));
            pdialog.setCancelable(true);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.show();
        }


        @Override
        protected String doInBackground(String... strings) {
            applist.clear();
            listviewList.clear();
            applicationInfo.clear();
            packageNames = new String[1000];
            pm = getPackageManager();
            am = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            // Replaces applist with a fresh list instead of filling the cleared one.
            applist = pm.getInstalledPackages(0);

            int i=0;
            // The maximum is the number of all installed packages, and progress counts every
            // package. With 120 packages of which 3 are listed, the bar still reaches 120/120.
            pdialog.setMax(applist.size());
            for (final PackageInfo pi : applist) {
                final ApplicationInfo ai = pi.applicationInfo;
                String appname = pm.getApplicationLabel(ai).toString();
                final Drawable draw = ai.loadIcon(getPackageManager());

                Boolean canRun = false;
                // A missing key defaults to false, so only packages stored explicitly as true
                // pass.
                if (sp.getBoolean("Run"+ pi.packageName, false) == true){
                    canRun = true;
                }
                if (canRun == true){
                    /**
                     * 若App能够被打开，则将此App加入列表
                     */
                    if (pm.getLaunchIntentForPackage(pi.packageName) != null) {
                        Map<String,Object> map = new HashMap<String,Object>();
                        // packageNames, applicationInfo and listviewListTemp are appended together, so
                        // index i refers to the same app in all three; the click handler relies on
                        // this alignment.
                        packageNames[i] = pi.packageName;

                        applicationInfo.add(ai);

                        map.put("icon",draw);
                        map.put("appname",appname);
                        listviewListTemp.add(map);

                        i++;
                    }
                }
                progress++;
                // The value is delivered to onProgressUpdate on the UI thread.
                publishProgress(progress);
                // Once any row has been added, isEmpty becomes false and remains false for the
                // rest of the loop.
                if (i != 0) {
                    isEmpty = false;
                }
            }
            // This is the only point where the adapter's list changes; the grid is told about it
            // in onPostExecute.
            listviewList.addAll(listviewListTemp);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pdialog.dismiss();
            dialog d=  new dialog();
            d.setCancelable(false);
            // The scan may end while the activity is stopped and its state saved; the dialog then
            // shows when the activity starts again.
            getSupportFragmentManager().beginTransaction().add(d, null).commitAllowingStateLoss();
            // The fragment transaction runs later, so the rows are already announced when the
            // dialog attaches its grid to the adapter.
            adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the running count of packages checked so far.
            pdialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task left running would show its dialog on this destroyed activity; exit() has
        // already cancelled it and cleared the field.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, and exit then cancels the task and kills the
        // process.
        exit();
    }

    private void exit() {
        // The order is cancel the scan, drop the reference, finish, then kill the process, so no
        // later Task callback reaches this activity.
        task.cancel(true);
        task = null;
        finish();
        Process.killProcess(Process.myPid());
    }


}
