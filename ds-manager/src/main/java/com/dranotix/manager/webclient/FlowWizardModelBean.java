package com.dranotix.manager.webclient;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that should be used to implement each wizard page.  To create a
 * wizard, make a subclass of this class and describe its pages with a Flow.
 *
 */
public abstract class FlowWizardModelBean extends BaseWizardBean implements IWizardButtons
{
	/**
	 * A class that is used to specify what different known pages exist to the
	 * wizard script.
	 */
	public static final class Flow
	{
		/**
		 * The index arrays refer to positions in pageSequence. Null arrays become empty, so the
		 * matching isXPage method then always returns false.
		 */
		private String[] pageSequence = null;
		private int[] finishIndices;
		private int[] progressIndices;
		private int[] closeIndices;

		/**
		 * Creates a Flow object that indicates the flow of the wizard.
		 *
		 * @param pageSequence All of the pages that can be shown for this
		 * wizard.  Include "Close" as the last page if you need to show
		 * something linked to the close button.
		 * @param finishIndexes The index of all the pages that you want the
		 * finish button to appear on.
		 * @param progressIndexes The index of all the pages that are
		 * "progress/thank you" pages.
		 * @param closeIndexes Pages that should show the close button.
		 *
		 * @see FlowWizardModelBean#PAGE_CLOSE
		 */
		public Flow(String[] pageSequence, int[] finishIndexes, int[] progressIndexes, int[] closeIndexes)
		{
			this.pageSequence = pageSequence;
			if (finishIndexes == null)
			{
				finishIndexes = new int[0];
			}
			this.finishIndices = finishIndexes;
			if (progressIndexes == null)
			{
				progressIndexes = new int[0];
			}
			this.progressIndices = progressIndexes;
			if (closeIndexes == null)
			{
				closeIndexes = new int[0];
			}
			this.closeIndices = closeIndexes;
		}

		/**
		 * Returns true if the given page shows the finish button.
		 * @param index The page we are on.
		 */
		public boolean isFinishPage(int index)
		{
			boolean isFinish = false;
			for (int i : finishIndices)
			{
				if (i == index)
				{
					isFinish = true;
					break;
				}
			}
			return isFinish;
		}

		/**
		 * Returns true if the given page is a progress/thank you page.
		 * @param index The page we are on.
		 */
		public boolean isProgressPage(int index)
		{
			boolean isProgress = false;
			for (int i : progressIndices)
			{
				if (i == index)
				{
					isProgress = true;
					break;
				}
			}
			return isProgress;
		}

		public boolean isClosePage(int index)
		{
			boolean isClose = false;
			for (int i : closeIndices)
			{
				if (i == index)
				{
					isClose = true;
					break;
				}
			}
			return isClose;
		}

		/**
		 * An index outside pageSequence throws ArrayIndexOutOfBoundsException. This happens when
		 * moving next from the last page or back from index 0.
		 */
		public String getPage(int index)
		{
			return pageSequence[index];
		}

		/**
		 * Returns -1 when the page is not in the sequence, including an empty page name.
		 */
		public int indexForPage(String page)
		{
			int actualIndex = -1;
			for (int currIndex = 0; currIndex < pageSequence.length; currIndex++)
			{
				if (pageSequence[currIndex].equals(page))
				{
					actualIndex = currIndex;
					break;
				}
			}
			return actualIndex;
		}
	}
	public static final String CORE_WIZARD = "CoreWizard";
	public static final String PAGE_CLOSE = "Close";
	private String page = "";
	private String startingPage = "";
	private String allowPostMethod = "";
	private String guid = "";
	private Flow flow = null;
	/**
	 * Static, so it is shared by all wizard instances. Each wizard class can have at most one
	 * replacement, and entries are also grouped by namespace so they can be removed together.
	 */
	private static Map<Class<? extends FlowWizardModelBean>, String> registeredOverrideWizards = new HashMap<Class<? extends FlowWizardModelBean>, String>();
	private static ThingsByNamespace<Class<? extends FlowWizardModelBean>> overrideWizardsByNamespace = new ThingsByNamespace<Class<? extends FlowWizardModelBean>>();

	/**
	 * Registers a wizard to override this wizard. Override wizards
	 * are wizards that take control of the flow partway through the wizard.
	 *
	 * @param namespace
	 * @param wizardToOverride
	 * @param replacementWizardPath
	 * @throws IllegalArgumentException if the wizard is already overridden
	 */
	public static void registerOverrideWizard(Namespace namespace, Class<? extends FlowWizardModelBean> wizardToOverride, String replacementWizardPath) throws IllegalArgumentException
	{
		// A second registration for the same wizard class is rejected rather than replacing the
		// first.
		if (registeredOverrideWizards.containsKey(wizardToOverride))
		{
			throw new IllegalArgumentException(wizardToOverride.getName()
					+ " is already being overridden. You may now want to implement multiple override functionality.");
		}
		else
		{
			registeredOverrideWizards.put(wizardToOverride, replacementWizardPath);

			overrideWizardsByNamespace.addTo(namespace, wizardToOverride);
		}
	}

	public static void deregisterAllOverrideWizards(Namespace namespace)
	{
		// Removes the entries from both maps so they stay consistent.
		for (Class<? extends FlowWizardModelBean> wizardToOverride : overrideWizardsByNamespace.getAllFrom(namespace))
		{
			registeredOverrideWizards.remove(wizardToOverride);
		}

		overrideWizardsByNamespace.removeAllFrom(namespace);
	}

	@Override
	public void formHiddenInputs(Map<String, String> map)
	{
		super.formHiddenInputs(map);

		// These round-trip through the form; processRequest reads page, startingPage and guid back
		// on postback.
		map.put("page", this.page);
		map.put("startingPage", this.startingPage);
		map.put("guid", this.guid);
	}

	/**
	 * This method is called to make sure it's ok to use this wizard.
	 * It can also check to load in any sanity-check data that is needed for
	 * the wizard.
	 * Return false to indicate forbidden access.
	 *
	 * @return
	 * @throws ModelException
	 */
	public abstract boolean canBegin()
			throws ModelException, AuthenticationException;

	/**
	 * this method is called to load in any data that is needed for the wizard.
	 * @throws ModelException
	 */
	public abstract void loadData()
			throws ModelException, AuthenticationException;

	/**
	 * @return the flow object to use for the current wizard
	 */
	public abstract Flow getFlow();

	/**
	 * Determines whether the wizard can continue.  If not, the next/finish
	 * button is shown inactive; the wizard can still go back.
	 *
	 * @return
	 */
	public boolean canContinue()
	{
		// only false if you need an answer in order to continue
		return true;
	}

	public boolean canGoBackAfterProgress()
	{
		return false;
	}

	public String getStartingPage()
	{
		return getParameterAsString("startingPage");
	}

	public String allowPostMethod()
	{
		return getParameterAsString("allowPostMethod");
	}

	/**
	 * Get the extra buttons to display on this page.
	 *
	 * @return
	 */
	public List<IWizardButton> getExtraButtons()
	{
		return Collections.emptyList();
	}

	/**
	 * Called when moving from one page to the next.
	 * Does nothing by default.
	 *
	 * @param oldPage Page moving from.
	 * @param newPage Page moving to.
	 */
	public void next(String oldPage, String newPage) throws ValidationException, ModelException
	{
	}

	/**
	 * Called when moving from one page to the previous.
	 *
	 * @param oldPage Page moving from.
	 * @param newPage Page moving to.
	 * @param oldIndex Index of the page moving from.
	 * @return the index of the page to show
	 */
	public int back(String oldPage, String newPage, int oldIndex) throws ValidationException, ModelException
	{
		// default implementation goes to the previous wizard page
		return oldIndex - 1;
	}

	/**
	 * Called to activate the page being shown.
	 * Does nothing by default.
	 *
	 * @param thePage Page moving to.
	 */
	public void activate(String thePage) throws ModelException
	{
	}
	
	/**
	 * called when the wizard ends
	 */
	public void close()
	{
		onloadClose();
	}

	public boolean isStartPage(String pageName)
	{
		return this.startingPage.equals(pageName);
	}

	public boolean isPage(String pageName)
	{
		return this.page.equals(pageName);
	}

	public String getGuid()
	{
		return guid;
	}

	public boolean returnToCoreWizard()
	{
		return false;
	}

	@Override
	public final boolean processRequest()
			throws ModelException, AuthenticationException
	{
		int actualIndex;
		boolean progress, finish, canContinue;
		// The guid identifies one wizard run and prefixes all cached keys. A new one is made when
		// the request has none.
		this.guid = getParameterAsString("guid");
		if (this.guid.length() == 0)
		{
			this.guid = new GUIDGenerator().toString();
		}

		if (!this.canBegin())
		{
			throw new ModelException("Invalid access");
		}

		this.startingPage = this.getStartingPage();
		this.allowPostMethod = this.allowPostMethod();

		// The posted page is used only on a postback with no allowPostMethod. Otherwise the wizard
		// restarts at the starting page.
		if (this.isPostback() && "".equals(this.allowPostMethod))
		{
			this.page = this.getParameterAsString("page");
		}
		else
		{
			this.page = this.startingPage;
		}

		// loadData runs before getFlow, so the flow may depend on the loaded data.
		this.loadData();

		this.flow = this.getFlow();
		if (this.flow == null)
		{
			throw new ModelException("Null flow");
		}

		actualIndex = this.flow.indexForPage(this.page);
		String replacementWizard = null;
		// While the replacement is not done, or on BACK from the first page, the core wizard's
		// form action is cached under CORE_WIZARD. The user is then redirected to the replacement
		// with the same guid, so both share cached state.
		if (FlowWizardModelBean.registeredOverrideWizards.containsKey(this.getClass()))
		{
			replacementWizard = FlowWizardModelBean.registeredOverrideWizards.get(this.getClass());
			if (!isDoneOverride(replacementWizard) || (0 == actualIndex && this.isCommand("BACK")))
			{
				this.cache(FlowWizardModelBean.CORE_WIZARD, this.getFormAction());

				String params = "guid=" + this.getGuid();
				try
				{
					response.sendRedirect(replacementWizard + "?" + params);
				}
				catch (IOException e)
				{
					throw new ModelException(e);
				}
				return false;
			}
		}

		// Marks the override done under "doneOverride_" plus this wizard's form action. The core
		// wizard checks "doneOverride_" plus the registered path, so the two strings must match
		// for the redirect loop to stop.
		if (returnToCoreWizard()) 
		{
			setDoneOverride(true);
			
			String params = "guid=" + this.getGuid();
			try
			{
				response.sendRedirect((String)this.load(FlowWizardModelBean.CORE_WIZARD) + "?" + params);
			}
			catch (IOException e)
			{
				throw new ModelException(e);
			}
			return false;
		}

		try
		{
			if (isCommand("NEXTORFINISH")) // next with proper defaulting
			{
				// next is called before the page advances. If it throws ValidationException, page
				// and actualIndex keep their old values and the page is reactivated with the
				// message.
				this.next(this.page, this.flow.getPage(actualIndex + 1));

				this.page = this.flow.getPage(++actualIndex);
				// Reaching the Close page, or receiving the FINISH argument, closes the wizard
				// instead of activating a page.
				if (this.page.equals(FlowWizardModelBean.PAGE_CLOSE) || "FINISH".equals(this.getArgumentsAsString()))
				{
					this.close();
				}
				else
				{
					this.activate(this.page);
				}
			}
			else if (isCommand("BACK")) // back with proper defaulting
			{
				// The previous page is looked up before back is called, so at index 0 this throws.
				// back may return any index, not only oldIndex - 1.
				actualIndex = this.back(this.page, this.flow.getPage(actualIndex - 1), actualIndex);
				this.page = this.flow.getPage(actualIndex);

				this.activate(this.page);
			}
			else
			{
				this.activate(this.page);
			}
		}
		catch (ValidationException ex)
		{
			// Button states below are computed from the unchanged index.
			this.setMessage(ScreenBean.SEVERITY_ERROR, ex.getMessage(locale));
			this.activate(this.page);// reactivate page with message
		}

		progress = this.flow.isProgressPage(actualIndex);

		boolean close = flow.isClosePage(actualIndex);

		if (close)
		{
			this.setButtonStateClose();
		}
		else if (progress)
		{
			//-- turn off command buttons at any progress/thank you page
			this.setButtonState(0, 0, 0);
		}
		else
		{
			canContinue = this.canContinue();
			finish = this.flow.isFinishPage(actualIndex);
			// next button state: 3 finish, 2 finish inactive, 1 next, 0 next inactive
			int nextState;
			if (finish)
			{
				nextState = canContinue ? 3 : 2;
			}
			else
			{
				nextState = canContinue ? 1 : 0;
			}

			// Back is disabled on the first page unless a replacement wizard exists, on a page
			// after a finish page, and after a progress page unless canGoBackAfterProgress allows
			// it.
			int backState = 1;
			if (0 == actualIndex && replacementWizard == null)
			{
				backState = 0;
			}
			else
			{
				if (this.flow.isFinishPage(actualIndex - 1))
				{
					backState = 0;
				}
				else if (!this.canGoBackAfterProgress() && this.flow.isProgressPage(actualIndex - 1))
				{
					backState = 0;
				}
			}

			this.setButtonState(backState, nextState, 1);
		}

		return true;
	}
	
	private boolean isDoneOverride(String replacementWizard)
	{
		// A missing cache entry counts as not done.
		Boolean useCore = (Boolean)load(getDoneOverrideKey(replacementWizard));
		return useCore != null && useCore;
	}
	
	private void setDoneOverride(boolean done)
	{
		cache(getDoneOverrideKey(getFormAction()), new Boolean(done));
	}
	
	private String getDoneOverrideKey(String replacementWizard)
	{
		return "doneOverride_" + replacementWizard;
	}
	
	public void cache(String key, Object object)
	{
		// Keys are scoped to this run, e.g. guid "g1" and key CoreWizard give "g1.CoreWizard".
		Security.setCachedObject(context, this.getGuid() + "." + key, object);
	}
	
	public Object load(String key)
	{
		return Security.getCachedObject(context, this.getGuid() + "." + key);
	}
}
