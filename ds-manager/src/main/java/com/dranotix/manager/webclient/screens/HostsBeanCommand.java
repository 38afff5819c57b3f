/*
 * Keeps a registry of commands that act on hosts. Each entry pairs its menu settings with a
 * factory that turns a list of host IDs and a limited context into a core Command. The static
 * block builds the core entries with CommandBuilder, which checks that the settings fit together
 * and puts the namespace into the ID, bitmap ID and post-back name. It then hands each entry to
 * registerCommand, which indexes it by ID, by post-back name and by namespace under one lock.
 * getCommandForPost maps a post-back name back to its entry, whose factory builds the Command and
 * whose error resource supplies localized failure text.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.HostAgentActivateCommand;
import com.dranotix.manager.core.command.HostAgentDeactivateCommand;
import com.dranotix.manager.core.command.HostCancelAgentUpgradeCommand;
import com.dranotix.manager.core.command.HostCancelRecommendationScanCommand;
import com.dranotix.manager.core.command.HostCancelUpdateCommand;
import com.dranotix.manager.core.command.HostCheckStatusCommand;
import com.dranotix.manager.core.command.HostClearRecommendationsCommand;
import com.dranotix.manager.core.command.HostClearWarningsErrorsCommand;
import com.dranotix.manager.core.command.HostComponentUpdateCommand;
import com.dranotix.manager.core.command.HostDeleteCommand;
import com.dranotix.manager.core.command.HostDeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostGetEventsNowCommand;
import com.dranotix.manager.core.command.HostScanForRecommendationsCommand;
import com.dranotix.manager.core.command.HostUndeployAgentSoftwareCommand;
import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is immutable once built. The constructor is package-private, so code outside this
 * package creates instances through CommandBuilder.build, which validates the settings first.
 */
public final class HostsBeanCommand {
	/**
	 * Subclasses supply createCommand, which wraps the host IDs and the caller's context in a
	 * concrete Command. The error resource is fixed at construction and is only resolved to text
	 * when asked for.
	 */
	public static abstract class CommandExecutorFactory {
		private final Resource errorMessage;

		public CommandExecutorFactory(Resource errorMessage) {
			this.errorMessage = errorMessage;
		}

		/**
		 * Receives the list of host IDs to act on and the context to run under. Every factory
		 * defined in this class passes both unchanged into the new command's constructor.
		 */
		public abstract Command createCommand(List<Integer> hosts, ILimitedContext context);

		/**
		 * Resolves the stored resource for the given locale on each call, so one factory serves
		 * every locale.
		 */
		public String getErrorMessage(Locale locale) {
			return errorMessage.getString(locale);
		}

		/**
		 * The default reports NONE. None of the factories defined in this class override it.
		 */
		public ScreenBean.OnCommandComplete getOnCommandComplete() {
			return ScreenBean.OnCommandComplete.NONE;
		}
	}

	/**
	 * Groups registered commands by the namespace they were registered under, so
	 * deregisterAllCommands can find every entry of a namespace. Its monitor is also the lock that
	 * registerCommand and deregisterAllCommands hold while they change any of the three
	 * registries.
	 */
	private static final ThingsByNamespace<HostsBeanCommand> commandsByNamespace = new ThingsByNamespace<HostsBeanCommand>();

	/**
	 * Keyed by the namespaced command ID. registerCommand uses it to reject a second command with
	 * the same ID.
	 */
	private static final Map<String, HostsBeanCommand> commandsById = Collections.synchronizedMap(new HashMap<String, HostsBeanCommand>());
	/**
	 * Keyed by the namespaced, upper-cased post-back name, and only post-back commands are
	 * entered. getCommandForPost reads it without the commandsByNamespace lock and relies on the
	 * synchronized wrapper for each single get.
	 */
	private static final Map<String, HostsBeanCommand> commandsByPostCommand = Collections.synchronizedMap(new HashMap<String, HostsBeanCommand>());

	/**
	 * Holds the namespaced form made by CommandBuilder.build. For the core namespace the ID is
	 * stored unchanged, e.g. "delete" stays "delete".
	 */
	private final String commandId;

	private final boolean showInMenuAsAction;
	private final boolean showInMenuAsView;
	private final Resource menuText;
	private final ScreenPath viewPage;

	private final AssetPath iconAssetPath;

	/**
	 * When true, build has ensured that postBackCommand and commandExecutorFactory are both
	 * non-null.
	 */
	private final boolean isPostBack;
	/**
	 * When true, build has ensured that viewPage and viewSize are both non-null.
	 */
	private final boolean isConfigurable;
	private final Size viewSize;
	/**
	 * Namespaced and then upper-cased with Locale.US. In the core namespace "DELETE" stays
	 * "DELETE" and "updateComponent"'s "UPDATE_COMPONENT" stays as written.
	 */
	private final String postBackCommand;
	private final Resource postBackConfirmMessage;
	/**
	 * build requires a tester only for commands shown in the context menu. The post-back-only
	 * entries below leave it null, and isVisible dereferences it.
	 */
	private final AbstractVisibilityTester visibilityTester;
	/**
	 * The namespaced form of the name given to hostBitmapProperty. build requires it for menu
	 * actions but not for menu views.
	 */
	private final String hostBitmapId;
	private final CommandExecutorFactory commandExecutorFactory;

	// begin HostsBeanCommand definitions-----------------------------------------
	static {
		// Entries that set only isPostBack, without any menu flag, are post-back only: build then
		// needs no menu text, bitmap ID or visibility tester for them.
		CommandExecutorFactory DELETE = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToDeleteHost")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostDeleteCommand(hosts, context);
			}
		};
		HostsBeanCommand deleteCommand = new CommandBuilder(CoreNamespace.CNS, "delete")
			//invisible
			.commandExecutorFactory(DELETE)
			.isPostBack(true)
			.postBackCommand("DELETE")

			.build();
		// With the core namespace, buildIdentifier returns the base ID, so this registers ID
		// "delete" under post-back name "DELETE".
		registerCommand(CoreNamespace.CNS, deleteCommand);


		CommandExecutorFactory ACTIVATEAGENTS = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToActivate")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostAgentActivateCommand(hosts, context);
			}
		};
		HostsBeanCommand activateAgentsCommand = new CommandBuilder(CoreNamespace.CNS, "activateAgents")
			//invisible
			.commandExecutorFactory(ACTIVATEAGENTS)
			.isPostBack(true)
			.postBackCommand("ACTIVATEAGENTS")

			.build();
		registerCommand(CoreNamespace.CNS, activateAgentsCommand);

		CommandExecutorFactory CHECKSTATUS = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToCheckStatus")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostCheckStatusCommand(hosts, context);
			}
		};
		HostsBeanCommand checkStatusCommand = new CommandBuilder(CoreNamespace.CNS, "checkStatus")
			//invisible
			.commandExecutorFactory(CHECKSTATUS)
			.isPostBack(true)
			.postBackCommand("CHECKSTATUS")

			.build();
		registerCommand(CoreNamespace.CNS, checkStatusCommand);


		CommandExecutorFactory DEACTIVATEAGENTS = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToDeactivate")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostAgentDeactivateCommand(hosts, context);
			}
		};
		HostsBeanCommand deactivateAgentsCommand = new CommandBuilder(CoreNamespace.CNS, "deactivateAgents")
			//invisible
			.commandExecutorFactory(DEACTIVATEAGENTS)
			.isPostBack(true)
			.postBackCommand("DEACTIVATEAGENTS")

			.build();
		registerCommand(CoreNamespace.CNS, deactivateAgentsCommand);




		CommandExecutorFactory UPDATENOW = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToUpdateNow")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostUpdateNowCommand(hosts, context);
			}
		};
		HostsBeanCommand updateNowCommand = new CommandBuilder(CoreNamespace.CNS, "updateNow")

			.commandExecutorFactory(UPDATENOW)
			.isPostBack(true)
			.postBackCommand("UPDATENOW")

			.build();
		registerCommand(CoreNamespace.CNS, updateNowCommand);


        // Unlike the entries above, the error text comes from a predefined PlatformResources
        // constant rather than a Resource built from a key here.
        CommandExecutorFactory UPDATE_COMPONENT = new CommandExecutorFactory(PlatformResources.ERROR_UNABLE_TO_UPDATE_COMPONENT) {
        @Override
        public Command createCommand(List<Integer> hosts, ILimitedContext context) {
            return new HostComponentUpdateCommand(hosts, context);
        }
    };

        HostsBeanCommand updateComponentCommand = new CommandBuilder(CoreNamespace.CNS, "updateComponent")
            .commandExecutorFactory(UPDATE_COMPONENT)
            .isPostBack(true)
            .postBackCommand("UPDATE_COMPONENT")

            .build();
		    registerCommand(CoreNamespace.CNS, updateComponentCommand);

        // Reuses the component update command with the rollback flag set. Rollback therefore
        // differs from updateComponent only in that flag, its ID, its post-back name and its error
        // text.
        CommandExecutorFactory ROLLBACK_COMPONENT = new CommandExecutorFactory(PlatformResources.ERROR_UNABLE_TO_ROLLBACK_COMPONENT) {
        @Override
        public Command createCommand(List<Integer> hosts, ILimitedContext context) {
            // The value returned by setRollback is what createCommand returns, so it must be the
            // command itself (or another Command) for the factory to yield a usable object.
            return new HostComponentUpdateCommand(hosts, context).setRollback(true);
        }
    };

        HostsBeanCommand rollbackComponentCommand = new CommandBuilder(CoreNamespace.CNS, "rollbackComponent")
            .commandExecutorFactory(ROLLBACK_COMPONENT)
            .isPostBack(true)
            .postBackCommand("ROLLBACK_COMPONENT")

            .build();
		    registerCommand(CoreNamespace.CNS, rollbackComponentCommand);






		CommandExecutorFactory CANCELUPDATE = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToCancelUpdate")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostCancelUpdateCommand(hosts, context);
			}
		};
		HostsBeanCommand cancelUpdateCommand = new CommandBuilder(CoreNamespace.CNS, "cancelUpdate")
			//invisible
			.commandExecutorFactory(CANCELUPDATE)
			.isPostBack(true)
			.postBackCommand("CANCELUPDATE")

			.build();
		registerCommand(CoreNamespace.CNS, cancelUpdateCommand);


		CommandExecutorFactory CANCELUPGRADE = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToCancelUpgrade")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostCancelAgentUpgradeCommand(hosts, context);
			}
		};
		HostsBeanCommand cancelUpgradeCommand = new CommandBuilder(CoreNamespace.CNS, "cancelUpgrade")
			//invisible
			.commandExecutorFactory(CANCELUPGRADE)
			.isPostBack(true)
			.postBackCommand("CANCELUPGRADE")

			.build();
		registerCommand(CoreNamespace.CNS, cancelUpgradeCommand);


		CommandExecutorFactory GETEVENTSNOW = new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToGetLogs")) {
			@Override
			public Command createCommand(List<Integer> hosts, ILimitedContext context) {
				return new HostGetEventsNowCommand(hosts, context);
			}
		};
		HostsBeanCommand getEventsNowCommand = new CommandBuilder(CoreNamespace.CNS, "getEventsNow")
			//invisible
			.commandExecutorFactory(GETEVENTSNOW)
			.isPostBack(true)
			.postBackCommand("GETEVENTSNOW")

			.build();
		registerCommand(CoreNamespace.CNS, getEventsNowCommand);

		// The entry's ID is "clearWarnings", but its post-back name is "CLEARWARNINGSANDERRORS". A
		// lookup through getCommandForPost must use the latter.
		CommandExecutorFactory CLEARWARNINGSANDERRORS =
				new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToClearWarningsAndErrors")) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						return new HostClearWarningsErrorsCommand(hosts, context);
					}
				};
		HostsBeanCommand clearWarningsCommand = new CommandBuilder(CoreNamespace.CNS, "clearWarnings")
				.commandExecutorFactory(CLEARWARNINGSANDERRORS)
				.isPostBack(true)
				.postBackCommand("CLEARWARNINGSANDERRORS")
				.build();
		registerCommand(CoreNamespace.CNS, clearWarningsCommand);

		CommandExecutorFactory DEPLOY =
				new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToDeployAgent")) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						return new HostDeployAgentSoftwareCommand(hosts, context);
					}
				};
		HostsBeanCommand deployCommand = new CommandBuilder(CoreNamespace.CNS, "deploy")
				.commandExecutorFactory(DEPLOY)
				.isPostBack(true)
				.postBackCommand("DEPLOY")
				.build();
		registerCommand(CoreNamespace.CNS, deployCommand);

		CommandExecutorFactory UNDEPLOY =
				new CommandExecutorFactory(new Resource(CoreNamespace.CNS, "error.unableToUndeployAgent")) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						return new HostUndeployAgentSoftwareCommand(hosts, context);
					}
				};
		HostsBeanCommand undeployCommand = new CommandBuilder(CoreNamespace.CNS, "undeploy")
				.commandExecutorFactory(UNDEPLOY)
				.isPostBack(true)
				.postBackCommand("UNDEPLOY")
				.build();
		registerCommand(CoreNamespace.CNS, undeployCommand);

		CommandExecutorFactory SCANFORRECOMMENDATIONS =
				new CommandExecutorFactory(PlatformResources.ERROR_UNABLE_TO_SCAN_FOR_RECOMMENDATIONS) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						// The shared counter is incremented before the command is constructed, so
						// it counts every attempt to create a scan command, including one whose
						// constructor throws.
						Stats.get().hostUpdaterCommandDetectionRulesRequests.incrementAndGet();
						return new HostScanForRecommendationsCommand(hosts, context);
					}
				};
		// This is a menu action, so build requires menu text, a bitmap ID and a visibility tester.
		// Because the namespace is core, the bitmap ID is stored as "makeRecommendations"
		// unchanged.
		HostsBeanCommand scanForRecommendations = new CommandBuilder(CoreNamespace.CNS, "scanForRecommendations")
				.commandExecutorFactory(SCANFORRECOMMENDATIONS)
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.showInMenuAsAction(true)
				.menuText(new Resource(CoreNamespace.CNS, "all.buttons.scanForRecommendations"))
				.iconAssetPath(PlatformAssetPaths.ICON_RECOMMENDATION_SCAN)
				.isPostBack(true)
				.postBackCommand("SCANFORRECOMMENDATIONS")
				.hostBitmapProperty("makeRecommendations")
				.build();
		registerCommand(CoreNamespace.CNS, scanForRecommendations);

		CommandExecutorFactory CANCELRECOMMENDATIONSCAN =
				new CommandExecutorFactory(PlatformResources.ERROR_UNABLE_TO_CANCEL_RECOMMENDATION_SCAN) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						return new HostCancelRecommendationScanCommand(hosts, context);
					}
				};
		HostsBeanCommand cancelRecommendationScanCommand = new CommandBuilder(CoreNamespace.CNS, "cancelRecommendationScan")
				.commandExecutorFactory(CANCELRECOMMENDATIONSCAN)
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.showInMenuAsAction(true)
				.menuText(new Resource(CoreNamespace.CNS, "all.buttons.cancelRecommendationScan"))
				.iconAssetPath(PlatformAssetPaths.ICON_RECOMMENDATION_SCAN_CANCEL)
				.isPostBack(true)
				.postBackCommand("CANCELRECOMMENDATIONSCAN")
				.hostBitmapProperty("cancelRecommendations")
				.build();
		registerCommand(CoreNamespace.CNS, cancelRecommendationScanCommand);

		CommandExecutorFactory CLEARRECOMMENDATIONS =
				new CommandExecutorFactory(PlatformResources.ERROR_UNABLE_TO_CLEAR_RECOMMENDATIONS) {
					@Override
					public Command createCommand(List<Integer> hosts, ILimitedContext context) {
						return new HostClearRecommendationsCommand(hosts, context);
					}
				};
		HostsBeanCommand clearRecommendations = new CommandBuilder(CoreNamespace.CNS, "clearRecommendations")
				.commandExecutorFactory(CLEARRECOMMENDATIONS)
				.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
				.showInMenuAsAction(true)
				.menuText(new Resource(CoreNamespace.CNS, "all.buttons.clearRecommendations"))
				.iconAssetPath(PlatformAssetPaths.ICON_RECOMMENDATION_CLEAR)
				.isPostBack(true)
				.postBackCommand("CLEARRECOMMENDATIONS")
				.hostBitmapProperty("clearRecommendations")
				.build();
		registerCommand(CoreNamespace.CNS, clearRecommendations);

		// A view entry with no post-back. It has no factory and never enters
		// commandsByPostCommand. build still demands its view page, menu text and visibility
		// tester.
		HostsBeanCommand hostEvents = new CommandBuilder(CoreNamespace.CNS, "hostEvents")
			.visibilityTester(AbstractVisibilityTester.DEFAULT_VISIBLE_TESTER)
			.showInMenuAsView(true)
			.viewPage(new ScreenPath(CoreNamespace.CNS, "Events"))
		.menuText(new Resource(CoreNamespace.CNS, "hosts.viewHostEvents"))
		.iconAssetPath(PlatformAssetPaths.ICON_HOST)

			.build();
		registerCommand(CoreNamespace.CNS, hostEvents);
	}

	// end HostsBeanCommand definitions-----------------------------------------

	public static void registerCommand(Namespace namespace, HostsBeanCommand beanCommand) throws IllegalArgumentException {
		synchronized (commandsByNamespace) {
			if (commandsById.containsKey(beanCommand.getCommandId())) {
				throw new IllegalArgumentException("A command with ID " + beanCommand.getCommandId() + " is already registered.");
			}
			// Post-back names are checked for clashes only on post-back commands, because only
			// those are entered into commandsByPostCommand.
			if (beanCommand.isPostBack() && commandsByPostCommand.containsKey(beanCommand.getPostBackCommand())) {
				throw new IllegalArgumentException("A command for post-back command " + beanCommand.getPostBackCommand() + " is already registered.");
			}

			commandsById.put(beanCommand.getCommandId(), beanCommand);
			if (beanCommand.isPostBack()) {
				commandsByPostCommand.put(beanCommand.getPostBackCommand(), beanCommand);
			}
			commandsByNamespace.addTo(namespace, beanCommand);
		}
	}

	/**
	 * Removes each of the namespace's entries from the ID and post-back maps before dropping the
	 * namespace group. The group is the only record of which entries belong to the namespace, so
	 * it has to be read first.
	 */
	public static void deregisterAllCommands(Namespace namespace) {
		synchronized (commandsByNamespace) {
			Collection<HostsBeanCommand> commands = commandsByNamespace.getAllFrom(namespace);
			for (HostsBeanCommand command : commands) {
				commandsById.remove(command.getCommandId());
				commandsByPostCommand.remove(command.getPostBackCommand());
			}
			commandsByNamespace.removeAllFrom(namespace);
		}
	}

	/**
	 * Returns whatever ThingsByNamespace.getAll yields across all namespaces. This does not take
	 * the registry lock.
	 */
	public static Collection<HostsBeanCommand> getCommands() {
		return commandsByNamespace.getAll();
	}

	/**
	 * Expects the namespaced, upper-cased name that build produced, e.g. "SCANFORRECOMMENDATIONS".
	 * Returns null when no post-back command is registered under that name.
	 */
	public static HostsBeanCommand getCommandForPost(String forPostCommand) {
		return commandsByPostCommand.get(forPostCommand);
	}

	/**
	 * The core namespace keeps the base ID. Any other namespace is prefixed with its string form,
	 * with dots turned into underscores, plus an underscore: a namespace printing as "a.b" with
	 * base "scan" gives "a_b_scan".
	 */
	public static String buildIdentifier(Namespace namespace, String baseId) {
		if (namespace.isCore()) {
			return baseId;
		} else {
			String namespacePrefix = namespace.toString().replace('.', '_');
			return namespacePrefix + '_' + baseId;
		}
	}

	/**
	 * Collects settings through chained setters that each return the builder. build then checks
	 * that the settings fit together and creates the immutable command. The namespace default is
	 * replaced by the constructor argument.
	 */
	public static class CommandBuilder {
		private Namespace namespace = CoreNamespace.CNS;
		private String commandId;
		private boolean showInToolbar;
		private Resource toolbarTooltip;
		private boolean showInMenuAsAction;
		private boolean showInMenuAsView;
		private Resource menuText;
		private ScreenPath viewPage;
		private AssetPath iconAssetPath;
		private boolean isPostBack;
		private boolean isConfigurable;
		private Size viewSize;
		private String postBackCommand;
		private Resource postBackConfirmMessage;

		private AbstractVisibilityTester visibilityTester;
		private String hostBitmapId;
		private CommandExecutorFactory commandExecutorFactory;

		/**
		 * Both the namespace and the raw ID are fixed here. The ID is only namespaced later, in
		 * build.
		 */
		public CommandBuilder(Namespace namespace, String commandId) {
			this.commandId = commandId;
			this.namespace = namespace;
		}

		public CommandBuilder showInMenuAsAction(boolean showInMenuAsAction) {
			this.showInMenuAsAction = showInMenuAsAction;
			return this;
		}

		public CommandBuilder showInMenuAsView(boolean showInMenuAsView) {
			this.showInMenuAsView = showInMenuAsView;
			return this;
		}

		public CommandBuilder menuText(Resource menuText) {
			this.menuText = menuText;
			return this;
		}

		public CommandBuilder viewPage(ScreenPath viewPage) {
			this.viewPage = viewPage;
			return this;
		}

		public CommandBuilder iconAssetPath(AssetPath iconAssetPath) {
			this.iconAssetPath = iconAssetPath;
			return this;
		}

		public CommandBuilder isPostBack(boolean isPostBack) {
			this.isPostBack = isPostBack;
			return this;
		}

		public CommandBuilder isConfigurable(boolean isConfigurable) {
			this.isConfigurable = isConfigurable;
			return this;
		}

		public CommandBuilder viewSize(Size viewSize) {
			this.viewSize = viewSize;
			return this;
		}
		public CommandBuilder postBackCommand(String postBackCommand) {
			this.postBackCommand = postBackCommand;
			return this;
		}

		public CommandBuilder postBackConfirmMessage(Resource postBackConfirmMessage) {
			this.postBackConfirmMessage = postBackConfirmMessage;
			return this;
		}

		public CommandBuilder visibilityTester(AbstractVisibilityTester visibilityTester) {
			this.visibilityTester = visibilityTester;
			return this;
		}

		/**
		 * Stores the raw name. build namespaces it the same way as the command ID, but does not
		 * upper-case it.
		 */
		public CommandBuilder hostBitmapProperty(String hostBitmapProperty) {
			this.hostBitmapId = hostBitmapProperty;
			return this;
		}

		public CommandBuilder commandExecutorFactory(CommandExecutorFactory commandExecutorFactory) {
			this.commandExecutorFactory = commandExecutorFactory;
			return this;
		}

		/**
		 * Every check runs before any field is rewritten, so a failing build leaves the builder
		 * unchanged. A successful build writes the namespaced ID, bitmap ID and post-back name
		 * back into this builder, so each builder should be built only once; a second call in a
		 * non-core namespace would add the prefix again.
		 */
		public HostsBeanCommand build() throws IllegalStateException {
			if (this.commandId == null) {
				throw new IllegalStateException("A command ID is required");
			}
			if (this.showInToolbar && this.iconAssetPath == null) {
				throw new IllegalStateException("Commands shown in the toolbar must supply an icon.");
			}
			if (this.showInToolbar && this.toolbarTooltip == null) {
				throw new IllegalStateException("Commands shown in the toolbar must supply a tooltip.");
			}
			// Both menu kinds display text, so either flag requires menuText.
			if ((this.showInMenuAsAction || this.showInMenuAsView) && this.menuText == null) {
				throw new IllegalStateException("Commands shown in the context menu must supply context menu text.");
			}
			if (this.isPostBack && this.postBackCommand == null) {
				throw new IllegalStateException("Commands that post back to the server must supply a post-back command.");
			}
			if (this.isPostBack && this.commandExecutorFactory == null) {
				throw new IllegalStateException("Commands that post back to the server must supply a command executor factory.");
			}
			// A bitmap ID is required for menu actions but not for views, which is why the
			// hostEvents view needs none.
			if ((this.showInToolbar || this.showInMenuAsAction) && this.hostBitmapId == null) {
				throw new IllegalStateException("Commands in the toolbar or context menu must supply a host bitmap ID");
			}
			if ((this.showInToolbar || this.showInMenuAsAction || this.showInMenuAsView) && this.visibilityTester == null) {
				throw new IllegalStateException("A visibility tester is required");
			}
			// A menu entry is either an action or a view, never both.
			if (this.showInMenuAsAction && this.showInMenuAsView) {
				throw new IllegalStateException("A command may not be both an 'action' and a 'view' in the context menu.");
			}
			if (this.showInMenuAsView && this.viewPage == null) {
				throw new IllegalStateException("A 'view' command requires a view page and nav area.");
			}
			// A configurable command needs both the screen to show and, in the next check, its
			// size.
			if (this.isConfigurable && this.viewPage == null) {
				throw new IllegalStateException("Commands that are configurable must supply a screen to show as a dialog box.");
			}
			if (this.isConfigurable && this.viewSize == null) {
				throw new IllegalStateException("Commands that are configurable must supply a screen size.");
			}
			// Namespacing happens only after validation, so the null checks above see the raw
			// values given to the setters.
			this.commandId = buildIdentifier(namespace, this.commandId);
			if (this.hostBitmapId != null)
				this.hostBitmapId = buildIdentifier(namespace, this.hostBitmapId);
			if (this.postBackCommand != null) {
				// Upper-casing with Locale.US keeps the result the same whatever the server's
				// default locale is. For example, namespace "x.y" with "scan" becomes "X_Y_SCAN".
				this.postBackCommand = buildIdentifier(namespace, this.postBackCommand).toUpperCase(Locale.US);
			}

			return new HostsBeanCommand(this.commandId, this.visibilityTester, this.showInMenuAsAction, this.showInMenuAsView,
					this.menuText, this.viewPage, this.iconAssetPath, this.isPostBack, this.isConfigurable, this.viewSize, this.postBackCommand,
					this.postBackConfirmMessage,
					this.hostBitmapId, this.commandExecutorFactory);
		}
	}

	/**
	 * Stores every value as given and does no checks of its own; the rules live in
	 * CommandBuilder.build.
	 */
	HostsBeanCommand(String commandId, AbstractVisibilityTester visibilityTester, boolean showInMenuAsAction, boolean showInMenuAsView, Resource menuText,
					ScreenPath viewPage, AssetPath iconAssetPath, boolean isPostBack, boolean isConfigurable, Size viewSize, String postBackCommand,
					Resource postBackConfirmMessage, String hostBitmapId, CommandExecutorFactory commandExecutorFactory) {
		this.commandId = commandId;
		this.showInMenuAsAction = showInMenuAsAction;
		this.showInMenuAsView = showInMenuAsView;
		this.menuText = menuText;
		this.viewPage = viewPage;
		this.iconAssetPath = iconAssetPath;
		this.isPostBack = isPostBack;
		this.isConfigurable = isConfigurable;
		this.viewSize = viewSize;
		this.postBackCommand = postBackCommand;
		this.postBackConfirmMessage = postBackConfirmMessage;
		this.visibilityTester = visibilityTester;
		this.hostBitmapId = hostBitmapId;
		this.commandExecutorFactory = commandExecutorFactory;
	}

	public String getCommandId() {
		return this.commandId;
	}

	/**
	 * Delegates entirely to the tester, which build guarantees only for context-menu entries.
	 */
	public final boolean isVisible(final boolean hideUnlicensedModules, final ILimitedContext context) {
		return this.visibilityTester.isVisible(hideUnlicensedModules, context);
	}

	public boolean showInMenuAsAction() {
		return this.showInMenuAsAction;
	}

	public boolean showInMenuAsView() {
		return this.showInMenuAsView;
	}

	public Resource getMenuText() {
		return this.menuText;
	}

	public boolean isPostBack() {
		return this.isPostBack;
	}

	public boolean isConfigurable() {
		return this.isConfigurable;
	}

	public Size getViewSize() {
		return viewSize;
	}

	public String getHostBitmapId() {
		return this.hostBitmapId;
	}


	public String getPostBackCommand() {
		return this.postBackCommand;
	}

	public Resource getPostBackConfirmMessage() {
		return this.postBackConfirmMessage;
	}

	public CommandExecutorFactory getCommandExecutorFactory() {
		return this.commandExecutorFactory;
	}

	/**
	 * With no confirm message this returns the four-character text null, not a Java null.
	 * Otherwise it returns the message localized for the locale and encoded by
	 * encodeJavascriptSingleQuoteLiteral. None of the entries registered here set a confirm
	 * message, so all of them take the first branch.
	 */
	public String getJavascriptEncodedConfirmMessage(final Locale locale) {
		if (this.postBackConfirmMessage == null)
			return "null";

		return EncodingUtilities.encodeJavascriptSingleQuoteLiteral(this.postBackConfirmMessage.getString(locale));
	}

	public AssetPath getIconAssetPath() {
		return this.iconAssetPath;
	}

	public ScreenPath getViewPage() {
		return viewPage;
	}
}
