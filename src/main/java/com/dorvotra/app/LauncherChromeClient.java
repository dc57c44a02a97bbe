/*
 * WebChromeClient for LauncherActivity that answers page permission requests and file pickers
 * through the activity's shared fields. Microphone-only requests from the two own hosts are
 * granted at once or after the RECORD_AUDIO prompt, and everything else is denied. File picking
 * launches a GET_CONTENT intent, and the activity delivers its result back to the stored callback.
 */
package com.dorvotra.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class LauncherChromeClient extends WebChromeClient {
   final LauncherActivity activity;

   LauncherChromeClient(LauncherActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onPermissionRequest(PermissionRequest request) {
      this.activity.runOnUiThread(() -> {
          String origin = request.getOrigin() != null ? request.getOrigin().getHost() : null;
          boolean isTrustedOrigin = "panel.example".equals(origin) || "portal.example".equals(origin);
          String[] resources = request.getResources();
          // Starts true only for a non-empty list and turns false on any non-audio resource, so
          // audio plus video capture is denied and so is an empty list.
          boolean onlyAudio = resources.length > 0;
          for (String r : resources) {
              if (!"android.webkit.resource.AUDIO_CAPTURE".equals(r)) {
                  onlyAudio = false;
              }
          }

          // Only allow microphone; deny all other resources (e.g. camera, midi)
          if (isTrustedOrigin && onlyAudio) {
              if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                  request.grant(resources);
              } else {
                  // Finished later by LauncherActivity.onRequestPermissionsResult under request
                  // code 2.
                  activity.pendingPermissionRequest = request;
                  ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
              }
          } else {
              request.deny();
          }
      });
   }

   @Override
   public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
      // An earlier unanswered callback is given null first, since the WebView waits on each one.
      if (activity.fileCallback != null) {
         activity.fileCallback.onReceiveValue(null);
      }
      activity.fileCallback = callback;
      String[] acceptTypes = params.getAcceptTypes();
      // Only the first accept type is used; no types, or an empty first one, means any file.
      String mimeType = acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty() ?
            acceptTypes[0] :
            "*/*";
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(mimeType);
      try {
         activity.fileChooserLauncher.launch(intent);
         return true;
      } catch (Exception e) {
         // The launch failed, so the callback is dropped and false is returned so the WebView does
         // not wait on it.
         activity.fileCallback = null;
         return false;
      }
   }
}
