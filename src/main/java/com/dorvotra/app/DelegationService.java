/*
 * Service that takes all its delegation behaviour from the browser helper library and adds nothing
 * in onCreate.
 */
package com.dorvotra.app;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {

   @Override
   public void onCreate() {
      super.onCreate();
   }
}
