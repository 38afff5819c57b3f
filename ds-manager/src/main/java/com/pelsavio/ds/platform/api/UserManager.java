package com.pelsavio.ds.platform.api;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.HashService;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AdministratorRolePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.ClientSecurityManager;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Creates, authenticates and drops the administrator accounts used by plugins.
 *
 * DO NOT SAVE any credentials used by this feature.
 */
public class UserManager extends AbstractManager
{
	protected static final Log log = LogFactory.getLog(UserManager.class);

	protected UserManager(Platform platform)
	{
		super(platform);
	}

	/**
	 * Loads the plugin key from a hidden system setting. When the setting is null or empty, a new
	 * GUID is generated and saved. If creation throws, the failure is logged and the value loaded
	 * before creation is returned, which is null or empty.
	 */
	private static String createOrRetrieveKey(Context context)
	{
		TNConnection connection = null;
		String key = Settings.loadSystemSettingAsString(SystemSettingHidden.pluginKey, context);
		// The try/catch/finally is the whole body of this if. A connection is opened and closed
		// only when a key has to be created.
		if (key == null || key.length() == 0)
			try
			{
				connection = context.beginConnection();

				String newKey = new GUIDGenerator().toString();
				Settings.saveSystemSetting(SystemSettingHidden.pluginKey, newKey, null, connection);
				key = newKey;
			}
			catch (Exception ex)
			{
				log.error("Unable to retrieve/create key for plugin", ex);
			}
			finally
			{
				context.close(connection);
			}

		return key;
	}

	/**
	 * Unlike the protected constructor, this one makes sure the key exists as soon as the manager
	 * is built.
	 */
	public UserManager(Platform platform, Context context)
	{
		super(platform);

		createOrRetrieveKey(context); //Don't bother with the return, but it will need to be called to make sure the key is in place
	}

	/**
	 * Creates a plugin user if required and authenticates it.
	 *
	 * @param username
	 *          the name of the user
	 * @param createIfRequired
	 *          if true, the user will be created if it doesn't already exist
	 * @param context
	 *          the context used to reach the database
	 * @return the Security challenge (SID), or null if the user already exists or is not created.
	 */
	synchronized public String authenticateUser(String username, boolean createIfRequired, Context context) throws Exception
	{
		String key = createOrRetrieveKey(context); //Must be called to make sure the key is in place
		if (key == null || key.length() == 0)
		{
			log.info("Not creating user with empty key");
			return null;
		}
		// The password is computed on each call from the namespace and the plugin key, rather than
		// read from anywhere.
		String password = Crypt.encrypt(platform.getNamespace().getNamespace(), new PrivateKey(key));

		Where whereName = new Where("Name", username);

		// Matches usernames case-insensitively against either the friendly name or the raw
		// namespace string.
		Where whereUserName =
				new Where(new Where(Administrator.USERNAME_COLUMN, Where.EQUAL_CASE_INSENSITIVE, platform.getNamespace().getFriendlyName(context.getDefaultLocale())), Where.OR,
						new Where(Administrator.USERNAME_COLUMN, Where.EQUAL_CASE_INSENSITIVE, platform.getNamespace().getNamespace()));

		TNConnection connection = null;
		try
		{
			connection = context.beginConnection();
			// An account matches only if both its Name and its username match.
			List<Administrator> administrators = AdministratorPeer.doSelect(new Criteria(new Where(whereName, Where.AND, whereUserName)), connection);
			// Returns null both when a matching account exists and when creation was not
			// requested. Only a newly created account yields a SID.
			if (!administrators.isEmpty() || !createIfRequired)
				return null;

			//-- create the user
			Administrator admin = new Administrator();

			admin.setUsername(platform.getNamespace().getFriendlyName(context.getDefaultLocale()));
			admin.setName(username);

			admin.setPassword(HashService.hash(password));
			admin.setCleartextPassword(password);

			admin.validatePassword(0, false, false, false, false, connection);

			// This class does not rotate the derived password, so expiry is disabled.
			admin.setPasswordNeverExpires(true);

			admin.setDescription(new Resource(CoreNamespace.CNS, "pluginUsers.description").format(context.getDefaultLocale(),
					new Object[] { platform.getNamespace().getFriendlyName(context.getDefaultLocale()) }));

			// Plugin accounts receive the full-access role.
			admin.setAdministratorRoleID(AdministratorRolePeer.getFullAccessAdministratorRoleID(connection));

			//-- create and authenticate w/ the secman
			admin.save(connection);
			// Authenticates with the same friendly name that was set as the username above,
			// together with the derived password.
			return Security.authenticate(platform.getNamespace().getFriendlyName(context.getDefaultLocale()), password, AccessType.INTERNAL, null).getSID();
		}
		finally
		{
			// Runs on every exit path, including the early return when no account is created.
			context.close(connection);
		}
	}

	/**
	 * Deregisters the user authenticated callbacks of all namespaces.
	 * Users are not deleted here; use dropUsers to remove them.
	 */
	@Override
	public void deregisterAll()
	{
		deregisterAllOnUserAuthenticatedCallbacksForAllNamespaces();
	}

	/**
	 * Drop all of the administrators with the given namespace.
	 * 
	 * @param ns
	 *          The namespace to delete all of the administrators for
	 * @throws Exception
	 *          if ns is the core namespace or the delete fails
	 */
	public static void dropUsers(Namespace ns, Context ctx) throws Exception
	{
		// Refuses before any database access, so the core namespace's administrators are never
		// deleted here.
		if (ns.isCore())
			throw new Exception("Permission denied.  Cannot drop administrators for core namespace");
		// Deletes every administrator whose username matches either form, whatever the Name column
		// holds. Unlike authenticateUser, this uses ns.toString() instead of getNamespace().
		Where whereUsernameIsNamespace =
				new Where(new Where(Administrator.USERNAME_COLUMN, Where.EQUAL_CASE_INSENSITIVE, ns.getFriendlyName(ctx.getDefaultLocale())), Where.OR,
						new Where(Administrator.USERNAME_COLUMN, Where.EQUAL_CASE_INSENSITIVE, ns.toString())

				);

		TNConnection connection = null;
		try
		{
			connection = ctx.beginConnection();
			AdministratorPeer.doDelete(whereUsernameIsNamespace, connection);
		}
		finally
		{
			ctx.close(connection);
		}

	}

	/**
	 * The namespace is taken from the caller, not from this platform.
	 */
	public void registerOnUserAuthenticatedCallback(Namespace ns, IVoidCallback<ClientSecurityManager.CallbackData, Exception> callback)
	{
		ClientSecurityManager.registerOnUserAuthenticatedCallback(ns, callback);
	}

	public void deregisterAllOnUserAuthenticatedCallbacks(Namespace ns)
	{
		ClientSecurityManager.deregisterAllOnUserAuthenticatedCallbacks(ns);
	}

	private void deregisterAllOnUserAuthenticatedCallbacksForAllNamespaces()
	{
		ClientSecurityManager.deregisterAllOnUserAuthenticatedCallbacksForAllNamespaces();
	}
}
