package com.dorvotra.app;

public class DelegationService extends com.dorvotra.app.DelegationService {

   @Override
   public void onCreate() {
      super.onCreate();
   }
}
