/*
 * Lets the user pick an .opml, .xml or .rss file from the public Downloads directory and returns
 * its file Uri to the caller with RESULT_OK. Leaving through up, or refusing permission, returns
 * RESULT_CANCELED. Each onStart shows the loading view and, once read-storage permission is held,
 * scans the directory on a background thread. Permission is requested with code 10001, after a
 * rationale dialog when the platform asks for one. The scan replaces the shared files list; then,
 * on the main thread, the adapter that reads this list is refreshed and the loading view is
 * hidden.
 */
package com.zenvira.playapod.view.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvira.playapod.R;
import com.zenvira.playapod.lib.Log;
import com.zenvira.playapod.lib.Utils;
import com.zenvira.playapod.lib.view.LoadingView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportPickerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Starts as an empty list, so the adapter reports zero rows before the first scan. loadFiles
	 * assigns a new list instead of changing this one.
	 */
	private List<File> files;
	private FileAdapter adapter;
	
	public ImportPickerActivity()
	{
		super();
		
		files = new ArrayList<File>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_import_picker);
		
		setTitle(R.string.downloads);
		
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }

		ListView listView = (ListView) findViewById(android.R.id.list);
		if (listView != null)
		{
			// FileAdapter keeps no list of its own; it reads the activity's files field on every
			// call.
			adapter = new FileAdapter();
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The loading view stays up until loadFiles finishes or permission is refused. While the
		// rationale dialog is open, nothing is loaded.
		showLoading(true);

		// The scan runs again on every onStart, so files added to Downloads while the activity was
		// stopped appear when it returns.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// User has allowed access to external storage
			loadFiles();
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.permission_required);

			String message = getString(R.string.import_permission_message_format);
			// The app name fills the placeholder in the rationale message.
			message = String.format(message, getString(R.string.app_name));
			builder.setMessage(message);
			// The system permission request is made only after the user taps OK.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestStoragePermission();
				}
			});

			builder.create().show();
		}
		else
		{
			requestStoragePermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 10001 matches the code used in requestStoragePermission. Any other code is passed
		// straight to the superclass.
		if (requestCode == 10001)
		{
			// The permission is checked again instead of reading grantResults, so an empty result
			// array from an interrupted request counts as a denial.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				showLoading(true);

				// Load files now that we have permission
				loadFiles();
			}
			else
			{
				showLoading(false);

				// Inform user and exit
				Utils.showShortToast(this, getString(R.string.import_permission_denied));
				// A denial ends the picker with RESULT_CANCELED after the toast.
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void requestStoragePermission()
	{
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 10001);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		if (item.getItemId() == android.R.id.home)
		{
			setResult(RESULT_CANCELED);
			finish();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (files != null)
		{
			// position indexes the same list the adapter shows, so the clicked row maps to its
			// File.
			File pickedFile = files.get(position);
			if (pickedFile != null)
			{
				// The result is a file-scheme Uri built from the file's path in Downloads.
				Uri fileUri = Uri.fromFile(pickedFile);
				
				Intent data = new Intent();
				data.setData(fileUri);
				setResult(RESULT_OK, data);
				
				// Close activity
				finish();
			}
		}
	}
	
	private void loadFiles()
	{
		// The handler is bound to the main looper, so the list and loading-view updates run on the
		// UI thread after the scan.
		final Handler handler = new Handler(Looper.getMainLooper());
		Thread updateThread = new Thread(new Runnable() {
			public void run() {
				// Get list of files
				files = scanDownloads();

				handler.post(new Runnable() {
					public void run() {
						updateList();
						showLoading(false);
					}
				});
			}
		});
		updateThread.start();
	}
	
	private List<File> scanDownloads()
	{
		FilenameFilter downloadFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matching is by suffix and is case-sensitive, so a name ending in .OPML is left
				// out.
				return (filename.endsWith(".opml") || filename.endsWith(".xml") || filename.endsWith(".rss"));
			}
		};
		
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		ArrayList<File> result = new ArrayList<File>();
		
		// list returns null when the directory is missing or cannot be read, and that gives an
		// empty result.
		String[] files = downloadDir.list(downloadFilter);
		if (files != null)
		{
			for (int i = 0;i < files.length;i++)
			{
				String filename = files[i];
				File nextFile = new File(downloadDir, filename);
				result.add(nextFile);
			}
		}
		
		// Sort newest first
		Collections.sort(result, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareFiles((File)o1, (File)o2);
			}
			
			public int compareFiles(File f1, File f2)
			{
				Date d1 = new Date(f1.lastModified());
				Date d2 = new Date(f2.lastModified());
				// Comparing d2 with d1 reverses the natural order, so the most recently modified
				// file comes first. For example, files modified at 200 ms and at 100 ms sort as
				// 200, then 100.
				return d2.compareTo(d1);
			}
		});
		
		return result;
	}
	
	private void updateList()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		TextView emptyLabel = (TextView) findViewById(android.R.id.empty);
		if (emptyLabel != null)
		{
			// The empty label appears only when the scan found no matching files.
			emptyLabel.setVisibility((files.size() == 0) ? View.VISIBLE : View.GONE);
		}
	}
	
	private void showLoading(boolean loading)
	{
		Log.d("ImportPickerActivity", "Showing Loading View: " + loading);
		
		LoadingView loadingView = (LoadingView) findViewById(R.id.loading);
		if (loadingView != null)
		{
			if (loading)
			{
				loadingView.setText(getString(R.string.import_loading_message));
				loadingView.show();
				loadingView.startAnimating();
			}
			else
			{
				loadingView.stopAnimating();
				loadingView.hide();
			}
		}
		else
		{
			Log.e("ImportPickerActivity", "Failed to find loading view");
		}

		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		if (content != null)
		{
			// Content is hidden while loading and shown afterwards, so the list and the loading
			// view swap places.
			content.setVisibility((loading) ? View.GONE : View.VISIBLE);
		}
		else
		{
			Log.e("ImportPickerActivity", "Failed to find content view");
		}
	}
	
	// Helper Classes
	
	public class FileAdapter extends BaseAdapter
	{
		/**
		 * One formatter and one Date are reused for every row. The Date is reset with setTime
		 * before each format call.
		 */
		private SimpleDateFormat dateFormat;
		private Date date;
		
		public FileAdapter()
		{
			// Formats as a two-digit month, a two-digit day and a four-digit year, separated by
			// slashes.
			dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			date = new Date();
		}
		
		@Override
		public Object getItem(int position)
		{
			return getFile(position);
		}

		@Override
		public int getCount()
		{
			return files.size();
		}

		public File getFile(int position)
		{
			return files.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, since the files carry no ids of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Recycled rows are reused; only new rows are inflated from import_picker_row.
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(ImportPickerActivity.this);
				view = inflater.inflate(R.layout.import_picker_row, parent, false);
			}
			
			File file = getFile(position);
			if (file != null)
			{
				TextView titleLabel = (TextView) view.findViewById(R.id.titleLabel);
				titleLabel.setText(file.getName());
				
				TextView dateLabel = (TextView) view.findViewById(R.id.dateLabel);
				// The row shows the file's last-modified time, read from the file each time the
				// row is bound.
				date.setTime(file.lastModified());
				dateLabel.setText(dateFormat.format(date));
			}
			
			return view;
		}
	}
}
