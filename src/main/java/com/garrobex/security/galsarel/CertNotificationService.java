/*
 * Exposes certificate notification operations to bound clients through a binder stub that forwards
 * each call to a CertNotificationServiceImpl created in onCreate and dropped in onDestroy. Each
 * stub method copies the impl field into a local once. A call that arrives after onDestroy
 * therefore does nothing, and hasNotification returns false.
 */
package com.garrobex.security.galsarel;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

/**
 * Service that displays certificate validation error notifications in the
 * notification shade.
 * 
 */
public class CertNotificationService extends Service {

	private final static String logTag = CertNotificationService.class
			.getSimpleName();

	private CertNotificationServiceImpl impl = null;

	/**
	 * Binder implementation
	 */
	private final ICertNotificationService.NotificationStub binder = new ICertNotificationService.NotificationStub() {

		@Override
		public void notifyCertificate(String account, ValidationResult result,
				CertificateScope scope, GalsaRelResponseListener listener )
		{
			/**
			 * Without an implementation return without doing anything.
			 */
			final CertNotificationServiceImpl current = impl;
			if (current != null) {
				// The account string is passed as the message argument, which the implementation
				// shows before the status text and uses to look up the account id for the title.
				current.sendNotificationForResponse(account, result, scope, listener );
			}
		}

		@Override
		public void clearNotification(String applicationScope)
		{
			final CertNotificationServiceImpl current = impl;
			if ( current != null )
			{
				current.clearNotification(applicationScope);
			}
		}

		@Override
		public boolean hasNotification(String applicationScope)
		{
			final CertNotificationServiceImpl current = impl;
			if ( current != null )
			{
				return current.hasNotificationForAppScope(applicationScope );
			}
			else
			{
				return false;
			}
		}

		@Override
        public void showNotification( int action, String account, ValidationResult result, CertificateScope scope )
        {
			final CertNotificationServiceImpl current = impl;
			if ( current != null )
			{
				current.sendNotification(action, account, result, scope );
			}
		}
	};

	@Override
	public IBinder onBind( Intent intent )
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The implementation keeps results and listeners in static maps, so a new instance created
		// here sees the state cached by earlier ones in the same process.
		impl = new CertNotificationServiceImpl(this);
	}

	@Override
	public void onDestroy()
	{
		// Cleared before super.onDestroy so that later binder calls skip their work instead of
		// reaching this implementation.
		impl = null;
		super.onDestroy();
	}
}
