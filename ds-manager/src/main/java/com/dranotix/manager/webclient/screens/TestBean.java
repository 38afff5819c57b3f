/*
 * Backs a developer-only test screen that shows localized UI strings and sample formatted values.
 * On postback it stores the administrator's chosen locale and redirects back to the screen.
 * Otherwise it scans the JSP files in the screens directory with regular expressions, resolves
 * each captured resource key through rm, and sorts the resulting strings into sets by widget kind
 * and size. It then formats a fixed number, a fixed percentage and the current time in the request
 * locale. The getters expose these sets and strings to the page after processRequest has run.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestBean extends ScreenBean {
	/**
	 * Each set holds translated display strings, not resource keys, so two keys with the same text
	 * count once; the sets are filled only by processRequest and stay empty until it runs.
	 */
	private Set<String> contextMenuSet = new HashSet<String>();
	private Set<String> contextMenuLargeSet = new HashSet<String>();
	private Set<String> buttonSmallSet = new HashSet<String>();
	private Set<String> buttonSet = new HashSet<String>();
	private Set<String> buttonLargeSet = new HashSet<String>();
	private Set<String> buttonExtraLargeSet = new HashSet<String>();
	private Set<String> toolbarDropMenuSet = new HashSet<String>();
	private Set<String> toolbarDropMenuLargeSet = new HashSet<String>();
	private Set<String> viewMenuSet = new HashSet<String>();

	/**
	 * Sample values formatted for the current locale; each stays null until a non-postback
	 * processRequest completes.
	 */
	private String numberFormat;
	private String percentFormat;
	private String dateFormat;
	private String dateShortFormat;
	private String datetimeFormat;
	private String datetimeWithSecondsFormat;
	private String timeFormat;
	private String hourFormat;
	private String minuteFormat;
	private String monthAndDayFormat;
	private String shortMonthFormat;
	private String dayFormat;
	private String dayOfWeekFormat;

	protected final static Log log = LogFactory.getLog(TestBean.class);

	@Override
	public boolean processRequest() throws ModelException {
		// Checked before anything else, so neither the locale change nor the JSP scan runs outside
		// developer mode.
		if (!isDeveloperMode())
			throw new ModelException("Invalid request unless in demo mode");

		if (isPostback()) {
			TNConnection con = null;
			try {
				con = context.beginConnection();
				Administrator administrator = AdministratorPeer.retrieveByPK(context.getUserInfo().getID(), con);
				// The locale parameter is read as language_country, e.g. "de_DE" gives "de" and
				// "DE"; a value with no underscore makes localeArray[1] throw, which the catch
				// below turns into "Invalid postback".
				String[] localeArray = getParameterAsString("locale").split("_");
				String newLanguage = localeArray[0];
				String newCountry = localeArray[1];
				if (!newLanguage.equals(administrator.getLanguage()) || !newCountry.equals(administrator.getCountry())) {
					administrator.setLanguage(newLanguage);
					administrator.setCountry(newCountry);
				}
				// Applies the locale on every postback, changed or not, using the values now held
				// on the administrator object.
				Security.setLocaleForAdministratorID(context.getUserInfo().getID(), administrator.getLanguage(),
						administrator.getCountry(), context);
				response.sendRedirect("Test.screen?");
				// The only path that returns false, taken after the redirect is sent; the finally
				// block still closes the connection.
				return false;
			}
			catch (Exception ex) {
				throw new ModelException("Invalid postback",ex);
			}
			finally {
				context.close(con);
			}
		}
		
		// Shows the posted text as an error-severity message, so the message area can be checked
		// with arbitrary content.
		if(isCommand("TESTMESSAGE")) {
			setMessage(Severity.ERROR, getParameterAsString("testMessage"));
		}

		File screensDirectory = new File(servletContext.getRealPath("/screens"));
		if (!screensDirectory.isDirectory())
			throw new ModelException("Invalid path");

		try {
			log.trace(screensDirectory.getCanonicalPath());

			// Every pattern captures the key inside rm.getString("...") as group 1, limited to
			// letters, digits and dots. Because . does not match a line break, the tag or width
			// call and the key must sit on one line, and the greedy .* makes one find() take the
			// last key on that line, skipping earlier ones.
			Pattern contextMenuItemPattern = Pattern
					.compile("\\<ui1\\:contextMenuItem.*text=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			// Each width has two patterns, one for the width call before the value attribute and
			// one for after it. The escaped ( right after the width name keeps sizes apart:
			// model.width.button() cannot match text containing buttonSmall().
			Pattern buttonSmallPattern = Pattern
					.compile("model.width.buttonSmall\\(\\).*value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			Pattern buttonSmallPattern2 = Pattern
			.compile("value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\".*model.width.buttonSmall\\(\\)");

			Pattern buttonPattern = Pattern
					.compile("model.width.button\\(\\).*value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			Pattern buttonPattern2 = Pattern
			.compile("value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\".*model.width.button\\(\\)");

			Pattern buttonLargePattern = Pattern
					.compile("model.width.buttonLarge\\(\\).*value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			Pattern buttonLargePattern2 = Pattern
			.compile("value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\".*model.width.buttonLarge\\(\\)");

			Pattern buttonExtraLargePattern = Pattern
					.compile("model.width.buttonExtraLarge\\(\\).*value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");
			
			Pattern buttonExtraLargePattern2 = Pattern
			.compile("value=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\".*model.width.buttonExtraLarge\\(\\)");

			Pattern toolbarDropMenuPattern = Pattern
					.compile("\\<ui1\\:toolbarDropMenuItem.*text=\\\"\\<\\%\\=rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			Pattern viewMenuPattern = Pattern
					.compile("\\<dsm\\:viewFilterItem.*rm\\.getString\\(\\\"([a-zA-Z0-9\\.]*)\\\"");

			// Only files directly in the screens directory are read, without recursion, and only
			// names ending in .jsp.
			for (File f : screensDirectory.listFiles()) {
				if (f.getName().endsWith(".jsp")) {
					log.trace(f.getCanonicalPath());
					// The bytes are decoded with the platform default charset.
					String fileContents = new String(FileUtilities.getFileContents(f));
					boolean largeContextMenu = fileContents.contains(".contextMenuLarge()");
					log.trace("largeContextMenu=" + largeContextMenu);
					boolean toolbarDropMenuLarge = fileContents.contains(".toolbarDropMenuLarge()");
					log.trace("toolbarDropMenuLarge=" + toolbarDropMenuLarge);
					// A file containing .contextMenuLarge() anywhere sends all of its context menu
					// items to the large set; the toolbar check below works the same way with
					// .toolbarDropMenuLarge().
					if (largeContextMenu)
						contextMenuLargeSet.addAll(getMatches(contextMenuItemPattern, fileContents));
					else
						contextMenuSet.addAll(getMatches(contextMenuItemPattern, fileContents));
					if (toolbarDropMenuLarge)
						toolbarDropMenuLargeSet.addAll(getMatches(toolbarDropMenuPattern, fileContents));
					else
						toolbarDropMenuSet.addAll(getMatches(toolbarDropMenuPattern, fileContents));
					buttonSmallSet.addAll(getMatches(buttonSmallPattern, fileContents));
					buttonSmallSet.addAll(getMatches(buttonSmallPattern2, fileContents));
					buttonSet.addAll(getMatches(buttonPattern, fileContents));
					buttonSet.addAll(getMatches(buttonPattern2, fileContents));
					buttonLargeSet.addAll(getMatches(buttonLargePattern, fileContents));
					buttonLargeSet.addAll(getMatches(buttonLargePattern2, fileContents));
					buttonExtraLargeSet.addAll(getMatches(buttonExtraLargePattern, fileContents));
					buttonExtraLargeSet.addAll(getMatches(buttonExtraLargePattern2, fileContents));
					viewMenuSet.addAll(getMatches(viewMenuPattern, fileContents));
				}
			}
		
			// A fixed sample shows grouping and decimal separators; in en_US, 19390293.09 becomes
			// 19,390,293.09.
			NumberFormat ni = NumberFormat.getNumberInstance(locale);
			numberFormat = ni.format(19390293.09);
			
			NumberFormat pi = NumberFormat.getPercentInstance(locale);
			// The percent instance multiplies by 100, and with exactly two fraction digits .45234
			// becomes 45.23% in en_US.
			pi.setMaximumFractionDigits(2);
			pi.setMinimumFractionDigits(2);
			percentFormat = pi.format(.45234);

			// Each call takes its own new Date() at that moment together with the request context.
			dateFormat = DateUtilities.getDate(context, new Date());
			dateShortFormat = DateUtilities.getDateShort(context, new Date());
			datetimeFormat = DateUtilities.getDatetime(context, new Date());
			datetimeWithSecondsFormat = DateUtilities.getDatetimeWithSeconds(context, new Date());
			timeFormat = DateUtilities.getTime(context, new Date());
			hourFormat = DateUtilities.getHour(context, new Date());
			minuteFormat = DateUtilities.getMinute(context, new Date());
			monthAndDayFormat = DateUtilities.getMonthAndDay(context, new Date());
			shortMonthFormat = DateUtilities.getShortMonth(context, new Date());
			dayFormat = DateUtilities.getDay(context, new Date());
			dayOfWeekFormat = DateUtilities.getDayOfWeek(context, new Date());

		} catch (Exception ex) {
			throw new ModelException("Unable to generate test page", ex);
		}

		return true;
	}

	/**
	 * Runs find() across the whole text and resolves each captured key through rm, so the set
	 * holds display strings; with no match it returns an empty set, and repeated keys collapse
	 * into one entry.
	 */
	public Set<String> getMatches(Pattern pattern, String text) {
		Set<String> matches = new HashSet<String>();
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			String g1 = m.group(1);
			log.trace(g1);
			matches.add(rm.getString(g1));
		}
		return matches;
	}

	public Set<String> getContextMenuSet() {
		return contextMenuSet;
	}

	public Set<String> getContextMenuLargeSet() {
		return contextMenuLargeSet;
	}

	public Set<String> getButtonSmallSet() {
		return buttonSmallSet;
	}
	
	public Set<String> getButtonExtraLargeSet() {
		return buttonExtraLargeSet;
	}

	public Set<String> getButtonLargeSet() {
		return buttonLargeSet;
	}

	public Set<String> getButtonSet() {
		return buttonSet;
	}

	/**
	 * Passes the current locale in its toString form, e.g. "en_US", the same language_country
	 * shape the postback splits.
	 */
	public String getLanguageOptions() {
		return LocaleUtilities.getLocaleOptions(locale.toString());
	}

	public Set<String> getToolbarDropMenuLargeSet() {
		return toolbarDropMenuLargeSet;
	}

	public Set<String> getToolbarDropMenuSet() {
		return toolbarDropMenuSet;
	}

	public Set<String> getViewMenuSet() {
		return viewMenuSet;
	}

	public String getNumberFormat() {
		return numberFormat;
	}
	
	public String getPercentFormat() {
		return percentFormat;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}
	
	public String getDateShortFormat() {
		return dateShortFormat;
	}
	
	public String getDatetimeFormat() {
		return datetimeFormat;
	}
	
	public String getDatetimeWithSecondsFormat() {
		return datetimeWithSecondsFormat;
	}

	public String getDayFormat() {
		return dayFormat;
	}
	
	public String getDayOfWeekFormat() {
		return dayOfWeekFormat;
	}

	public String getHourFormat() {
		return hourFormat;
	}
	
	public String getMinuteFormat() {
		return minuteFormat;
	}

	public String getMonthAndDayFormat() {
		return monthAndDayFormat;
	}
	
	public String getShortMonthFormat() {
		return shortMonthFormat;
	}
	
	public String getTimeFormat() {
		return timeFormat;
	}
}
