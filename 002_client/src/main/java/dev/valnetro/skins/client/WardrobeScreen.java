/*
 * Implements the wardrobe screen, where the player browses, previews, imports, applies, renames
 * and deletes skins, capes and outfits. Rows come from one of two sources: the player's game
 * account through AccountApi, or the connected server's snapshot merged with a local library. The
 * fields `kind`, the scope flags, `page`, `offset` and `selected` hold the whole view, and
 * `init()` rebuilds every widget from them, so nearly every state change ends in
 * `rebuildWidgets()`. Server data arrives later in `ClientUi.snapshot` after `request()`. Account
 * fetches and account changes run on virtual threads and return to the client thread through
 * `minecraft.execute`, where a result is dropped if the connection or the open screen has changed.
 * A five-step tutorial overlay disables the normal widgets while it is showing.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class WardrobeScreen extends Screen {
	/**
	 * Screen shown again by onClose; it is null when the no-argument constructor is used.
	 */
	private final Screen parent;
	/**
	 * One of "skins", "capes" or "outfits". It picks the active tab, the row source and the
	 * command noun returned by root().
	 */
	private String kind = "skins";
	/**
	 * Id of the chosen row, compared against each row's "id"; the empty string means nothing is
	 * selected.
	 */
	private String selected = "";
	/**
	 * Either "classic" or "slim". It drives the preview, skin uploads and the optional model
	 * suffix on server select commands.
	 */
	private String model = "classic";
	private String nameValue = "";
	/**
	 * page is the server-side page index, where the checks below assume 12 rows per server page.
	 * offset is the index into rows() of the first card shown on the current grid page.
	 */
	private int page;
	private int offset;
	/**
	 * Added to the preview scale in render, and kept between -25 and 30 in steps of 5 by the zoom
	 * buttons.
	 */
	private int zoom = 0;
	private EditBox name;
	/**
	 * Both flags copy ClientUi.preparingLocal() and syncingLocal(); tick() updates them and
	 * rebuilds only when one changes.
	 */
	private boolean uploading;
	private boolean syncing;
	/**
	 * Time of the last request(). Zero means nothing has been requested yet, which makes init()
	 * send the first request. render uses it to show the unavailable message after 5 seconds.
	 */
	private long requested;
	private WardrobeLayout layout;
	private AccountApi account;
	/**
	 * Stays null until an account fetch succeeds. While it is null, account scope cannot be
	 * entered and account changes are refused.
	 */
	private JsonObject accountProfile;
	/**
	 * accountStarted makes the first fetch happen once. accountScope switches the rows to the
	 * account. scopeChosen records an explicit choice so a later profile load does not switch
	 * scope again. accountBusy marks an account call in flight.
	 */
	private boolean accountStarted;
	private boolean accountScope;
	private boolean scopeChosen;
	private boolean accountBusy;
	private String accountMessage = "arthous_skins_ui.wardrobe.checking_account";
	/**
	 * -1 hides the tutorial; 0 to 4 index the step arrays below. It starts at 0 only on the first
	 * run.
	 */
	private int tutorial = TutorialState.firstRun() ? 0 : -1;
	/**
	 * These are registered with addWidget, so they take input but are drawn by hand in
	 * renderTutorial above the overlay. Index 1 is always the back button.
	 */
	private final List<WardrobeButton> tutorialButtons = new ArrayList<>();
	/**
	 * Parallel to TUTORIAL_TEXT; both hold five keys that are indexed by tutorial.
	 */
	private static final String[] TUTORIAL_TITLES = {
			"tutorial.wardrobe.title",
			"tutorial.scope.title",
			"tutorial.import.title",
			"tutorial.preview.title",
			"tutorial.capes.title"
	};
	private static final String[] TUTORIAL_TEXT = {
			"tutorial.wardrobe.text",
			"tutorial.scope.text",
			"tutorial.import.text",
			"tutorial.preview.text",
			"tutorial.capes.text"
	};

	/**
	 * Prefixes the key for a translatable Component. tr below resolves the same prefixed key to a
	 * String through UiText.
	 */
	private static Component text(String key, Object... args) {
		return Component.translatable("arthous_skins_ui." + key, args);
	}

	private static String tr(String key, Object... args) {
		return UiText.get("arthous_skins_ui." + key, args);
	}

	public WardrobeScreen() {
		this(null);
	}

	public WardrobeScreen(Screen parent) {
		super(text("wardrobe.screen_title"));
		this.parent = parent;
	}

	/**
	 * Button helpers add the widget as renderable and return it, so callers can set active in the
	 * same expression.
	 */
	private WardrobeButton button(final String label, final int x, final int y, final int w, final int h, final Runnable action) {
		return button(Component.literal(label), x, y, w, h, action);
	}

	private WardrobeButton button(final Component label, final int x, final int y, final int w, final int h, final Runnable action) {
		return addRenderableWidget(new WardrobeButton(label, x, y, w, h, action, null));
	}

	/**
	 * Registers the button for input only. It is not in the renderable list, so renderTutorial
	 * draws it after the dark overlay.
	 */
	private WardrobeButton tutorialButton(final Component label, final int x, final int y, final int w, final int h, final Runnable action) {
		return addWidget(new WardrobeButton(label, x, y, w, h, action, null));
	}

	/**
	 * Tab-style button that is highlighted when accountScope equals the scope it switches to.
	 */
	private void scopeButton(final Component label, final boolean scope, final int x, final int y, final int w) {
		final WardrobeButton button = addRenderableWidget(new WardrobeButton(label, x, y, w, 16, () -> changeScope(scope), (g, bx, by, bw, bh, hover) -> {
			boolean active = accountScope == scope;
			g.fill(bx, by, bx + bw, by + bh, active ? 0xFF354351 : hover ? 0xFF303030 : 0xFF222222);
			if (active) g.fill(bx, by + bh - 2, bx + bw, by + bh, 0xFF8AAFCB);
			g.drawCenteredString(font, label, bx + bw / 2, by + 4, active ? 0xFFFFFFFF : 0xFFBBBBBB);
		}));
		// Disabled while an account call or a local upload is running, because changing scope
		// would reset the selection they depend on.
		button.active = !accountBusy && !uploading;
	}

	/**
	 * Leaving account scope always works. Entering it needs a loaded profile. Without one, this
	 * starts a fetch and leaves scopeChosen false, so the fetch's completion in startAccount
	 * switches scope by itself. Outfits can never use account scope.
	 */
	private void changeScope(boolean scope) {
		if (accountBusy || uploading) return;
		if (scope && accountProfile == null) {
			scopeChosen = false;
			ClientUi.status = accountMessage;
			startAccount(true);
			return;
		}
		if (scope && kind.equals("outfits")) {
			ClientUi.status = "arthous_skins_ui.wardrobe.outfits_server_only";
			return;
		}

		// Resets selection, paging and preview before request(), so the new scope starts from its
		// first page and shows no stale preview.
		accountScope = scope;
		scopeChosen = true;
		selected = "";
		offset = 0;
		page = 0;
		Textures.stopPreview();
		request();
		rebuildWidgets();
	}

	/**
	 * Maps kind to the command and selection noun: "skins" gives "skin", "capes" gives "cape", and
	 * anything else gives "outfit".
	 */
	private String root() {
		return kind.equals("skins") ? "skin" : kind.equals("capes") ? "cape" : "outfit";
	}

	private boolean connected() {
		return minecraft != null && minecraft.getConnection() != null;
	}

	private String kindLabel() {
		return kind.equals("skins") ? tr("wardrobe.skins") : kind.equals("capes") ? tr("wardrobe.capes") : tr("wardrobe.outfits");
	}

	/**
	 * A failure to read the library is reported through the status line and gives an empty list,
	 * so callers never see an exception.
	 */
	private List<LocalWardrobe.Entry> localEntries() {
		try {
			return ClientUi.localLibrary().entries(kind);
		} catch (Exception e) {
			ClientUi.status = UiText.error(e);
			return List.of();
		}
	}

	private JsonObject localRow(final LocalWardrobe.Entry entry) {
		return LocalWardrobe.row(entry);
	}

	/**
	 * Reads the library again on each call and matches on id; returns null when the row has no
	 * local entry.
	 */
	private LocalWardrobe.Entry localEntry(final JsonObject row) {
		return localEntries().stream().filter(entry -> entry.id().equals(row.get("id").getAsString())).findFirst().orElse(null);
	}

	/**
	 * Snapshot rows are used only when connected and when the snapshot's kind and page match this
	 * view, so data from another tab or page is never shown. Outfits merge no local entries. The
	 * flag passed on says whether this is the first server page.
	 */
	private LocalWardrobe.Merged serverView() {
		JsonArray serverRows = null;
		if (connected() && ClientUi.snapshot != null && ClientUi.snapshot.has("rows")
				&& kind.equals(ClientUi.snapshot.get("kind").getAsString())
				&& page == ClientUi.snapshot.get("page").getAsInt())
			serverRows = ClientUi.snapshot.getAsJsonArray("rows");
		var local = kind.equals("outfits") ? List.<LocalWardrobe.Entry>of() : localEntries();
		return LocalWardrobe.serverScope(kind, page == 0, local, serverRows, ClientUi.localCopies());
	}

	/**
	 * Raw asset rows for the current scope, without the synthetic add card.
	 */
	private JsonArray assets() {
		if (accountScope) return AccountApi.rows(accountProfile, kind);
		return serverView().rows();
	}

	private JsonObject serverProfile() {
		return connected() && ClientUi.snapshot != null && ClientUi.snapshot.has("profile") && ClientUi.snapshot.get("profile").isJsonObject()
				? ClientUi.snapshot.getAsJsonObject("profile") : null;
	}

	/**
	 * Puts a synthetic "ui_add" row in front of the skin and cape lists; outfits are returned as
	 * they are. For example, three skin assets give four rows, with the add card at index 0.
	 */
	private JsonArray rows() {
		final JsonArray assets = assets();
		if (kind.equals("outfits")) return assets;
		final JsonArray result = new JsonArray();
		final JsonObject add = new JsonObject();
		add.addProperty("id", "ui_add");
		add.addProperty("name", kind.equals("skins") ? tr("wardrobe.add_skin") : tr("wardrobe.add_cape"));
		result.add(add);
		for (JsonElement asset : assets) result.add(asset);
		return result;
	}

	private int addSlots() {
		return kind.equals("outfits") ? 0 : 1;
	}

	/**
	 * Real assets per grid page. With 12 grid slots on a skins page, 11 assets fit beside the add
	 * card.
	 */
	private int pageCapacity() {
		return layout.capacity() - addSlots();
	}

	/**
	 * Number of real assets, excluding the add card.
	 */
	private int librarySize() {
		return rows().size() - addSlots();
	}

	/**
	 * Searches assets() rather than rows(), so the add card can never be the selected row. Returns
	 * null when selected is empty or no longer present.
	 */
	private JsonObject selectedRow() {
		for (JsonElement item : assets())
			if (item.getAsJsonObject().get("id").getAsString().equals(selected)) return item.getAsJsonObject();
		return null;
	}

	/**
	 * Copies the row's id, name and, except for capes, model into the screen state. It loads a
	 * local texture when the row is local, then refreshes the preview and widgets.
	 */
	private void choose(final JsonObject row) {
		selected = row.get("id").getAsString();
		nameValue = UiText.rowName(row);
		if (!kind.equals("capes")) model = LocalWardrobe.skinModel(row, kind);
		LocalWardrobe.Entry local = localEntry(row);
		if (local != null) loadLocalTexture(local);
		previewSelection();
		rebuildWidgets();
	}

	private JsonObject previewRow() {
		return LocalWardrobe.previewModel(selectedRow(), kind, model);
	}

	/**
	 * Default rows have no texture to preview, so the running preview is stopped instead.
	 */
	private void previewSelection() {
		final JsonObject row = previewRow();
		if (row != null && !row.has("default")) Textures.preview(row, kind);
		else Textures.stopPreview();
	}

	private void toggleModel() {
		if (accountBusy || uploading) return;
		model = model.equals("classic") ? "slim" : "classic";
		previewSelection();
		rebuildWidgets();
	}

	/**
	 * Cycles the selection through rows() with wraparound and skips the add card once. If the
	 * target is still the add card, the list holds nothing else and the method returns. With no
	 * selection the start index is 0. Example: rows are add plus 4 assets, the selection is at 4,
	 * delta is +1, so the target is 0, which is the add card, and it moves on to 1.
	 */
	private void shift(final int delta) {
		final JsonArray entries = rows();
		if (entries.isEmpty()) return;
		int current = 0;
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i).getAsJsonObject().get("id").getAsString().equals(selected)) current = i;
		int target = Math.floorMod(current + delta, entries.size());
		if (entries.get(target).getAsJsonObject().get("id").getAsString().equals("ui_add"))
			target = Math.floorMod(target + delta, entries.size());
		if (entries.get(target).getAsJsonObject().get("id").getAsString().equals("ui_add")) return;
		// Moves offset to the start of the grid page holding the target. With a capacity of 11,
		// target 13 gives (13-1)/11*11 = 11.
		offset = Math.max(0, target - addSlots()) / pageCapacity() * pageCapacity();
		choose(entries.get(target).getAsJsonObject());
	}

	/**
	 * Account scope counts the profile rows. Otherwise it uses the snapshot's "total" for this
	 * kind, or 0 when there is no snapshot or no connection.
	 */
	private int total() {
		if (accountScope) return assets().size();
		return connected() && ClientUi.snapshot != null && ClientUi.snapshot.has("total") && kind.equals(ClientUi.snapshot.get("kind").getAsString())
				? ClientUi.snapshot.get("total").getAsInt()
				: 0;
	}

	/**
	 * Count shown in the header. When the snapshot carries a full "catalog" for this kind, the
	 * merged catalog is counted. Otherwise the count is local entries plus the server total minus
	 * the rows that serverView reports as hidden.
	 */
	private int displayTotal() {
		if (accountScope || kind.equals("outfits")) return total();
		if (connected() && ClientUi.snapshot != null && ClientUi.snapshot.has("catalog")
				&& kind.equals(ClientUi.snapshot.get("kind").getAsString()))
			return LocalWardrobe.serverScope(kind, true, localEntries(),
					ClientUi.snapshot.getAsJsonArray("catalog"), ClientUi.localCopies()).rows().size();
		return localEntries().size() + total() - serverView().hidden();
	}

	/**
	 * In account scope all rows are local to the screen, so offset is only clamped between 0 and
	 * the start of the last grid page. Example: 25 assets at 11 per page give a last start of
	 * 24/11*11 = 22.
	 */
	private void movePage(final int delta) {
		if (accountScope) {
			offset = Math.max(0, Math.min(Math.max(0, (librarySize() - 1) / pageCapacity() * pageCapacity()), offset + delta * pageCapacity()));
			rebuildWidgets();
			return;
		}
		// In server scope it first pages within the loaded server page. At either end it moves to
		// the next server page, which holds 12 rows; with a total of 30, page 3 is refused because
		// 36 >= 30.
		if (delta > 0 && offset + pageCapacity() < librarySize()) offset += pageCapacity();
		else if (delta < 0 && offset > 0) offset = Math.max(0, offset - pageCapacity());
		else {
			int next = page + delta;
			if (next < 0 || next * 12 >= total()) return;
			page = next;
			offset = 0;
			request();
		}
		rebuildWidgets();
	}

	@Override
	protected void init() {
		// Every rebuild starts from an empty widget list and recomputes the layout, because all
		// widget state comes from the fields.
		clearWidgets();
		tutorialButtons.clear();
		layout = WardrobeLayout.of(width, height);
		final int x = layout.x();
		final int y = layout.y();
		final int h = layout.height();
		// Inner bounds of the preview column, inset 9 pixels on each side.
		final int px = layout.previewX() + 9;
		final int pw = layout.preview() - 18;
		button("<", Math.max(0, x - 24), y + 5, 20, 20, this::onClose);
		final String[] kinds = {"outfits", "skins", "capes"};
		final Component[] labels = {text("wardrobe.outfits"), text("wardrobe.skins"), text("wardrobe.capes")};
		final int[] colors = {0xFF45CDFA, 0xFF91E86E, 0xFFFFC66D};
		for (int i = 0; i < kinds.length; i++) {
			final String tab = kinds[i];
			final Component label = labels[i];
			final int color = colors[i];
			final WardrobeButton button = addRenderableWidget(new WardrobeButton(label, x + 3, y + 40 + i * 31, layout.sidebar() - 5, 29, () -> tab(tab), (g, bx, by, bw, bh, hover) -> {
				g.fill(bx, by, bx + bw, by + bh, kind.equals(tab) ? 0xFF272727 : hover ? 0xFF242424 : 0xFF191919);
				if (kind.equals(tab)) g.fill(bx, by, bx + 2, by + bh, color);
				g.drawString(font, label, bx + 8, by + 10, tab.equals("outfits") && !connected() ? 0xFF777777 : color);
			}));
			// Outfits come only from the server, so their tab is disabled and greyed out when
			// there is no connection.
			button.active = !tab.equals("outfits") || connected();
		}
		// The outfits "+" sends a create command with the sanitized name instead of opening the
		// file picker.
		if (kind.equals("outfits")) button("+", layout.gridX() + layout.gridWidth() - 20, y + 6, 20, 20, this::addItem).active = !accountBusy;
		if (!kind.equals("outfits")) {
			// Each scope button is at most 72 wide and leaves room for the "?" tutorial button.
			final int sw = Math.min(72, (layout.gridWidth() - 24) / 2);
			scopeButton(text("wardrobe.account"), true, layout.gridX(), y + 34, sw);
			scopeButton(kind.equals("capes") ? text("wardrobe.custom") : text("wardrobe.server"), false, layout.gridX() + sw + 3, y + 34, sw);
		}
		button("?", layout.gridX() + layout.gridWidth() - 18, y + 34, 18, 16, () -> {
			tutorial = 0;
			rebuildWidgets();
		});
		button("<", px, y + 6, 18, 20, () -> shift(-1));
		button(">", px + pw - 18, y + 6, 18, 20, () -> shift(1));
		button("-", px, y + h - 103, 18, 18, () -> zoom = Math.max(-25, zoom - 5));
		button("+", px + 22, y + h - 103, 18, 18, () -> zoom = Math.min(30, zoom + 5));
		// On the skins tab the row after the zoom buttons is split between the model toggle and
		// reset. Other tabs give reset the whole remaining width.
		final int rw = kind.equals("skins") ? (pw - 48) / 2 : pw - 44;
		if (kind.equals("skins")) button(text("wardrobe.model." + model), px + 44, y + h - 103, rw, 18, this::toggleModel).active = !accountBusy && !uploading;
		button(text("wardrobe.reset"), px + pw - rw, y + h - 103, rw, 18, this::resetAppearance).active = !accountBusy && !uploading;
		name = new EditBox(font, px, y + h - 79, pw, 18, text("wardrobe.name"));
		// The name box is inactive in account scope, where rows cannot be renamed.
		name.active = !accountScope;
		name.setMaxLength(32);
		name.setHint(text("wardrobe.name"));
		name.setValue(nameValue);
		// Keeps nameValue current, so text typed into the box survives the next rebuild.
		name.setResponder(value -> nameValue = value);
		addRenderableWidget(name);
		// True when the selected account skin would be shown with a model other than its own. The
		// button label then switches from using the skin to applying it to the account, because
		// the skin is uploaded again.
		boolean accountModelChange = accountScope && kind.equals("skins") && selectedRow() != null
				&& selectedRow().has("image_url") && !model.equals(LocalWardrobe.skinModel(selectedRow(), kind));
		// Enabled only with a selected row that is ready or renderable, with no account call,
		// upload or local management running. Outside account scope, a non-local row also waits
		// until local syncing ends.
		button(accountScope ? kind.equals("skins") && !accountModelChange ? text("wardrobe.use_account_skin") : text("wardrobe.apply_account") : text("wardrobe.apply"), px, y + h - 57, pw, 18, this::applySelection).active =
				selectedRow() != null && (!selectedRow().has("status") || selectedRow().get("status").getAsString().equals("ready")
				|| selectedRow().has("renderable") && selectedRow().get("renderable").getAsBoolean())
						&& !accountBusy && !uploading && !ClientUi.managingLocal()
						&& (accountScope || selectedRow().has("local") || !ClientUi.syncingLocal());
		button(text("wardrobe.rename"), px, y + h - 35, pw / 2 - 2, 18, this::renameSelection).active = canManageSelection();
		button(text("wardrobe.delete"), px + pw / 2 + 2, y + h - 35, pw / 2 - 2, 18, this::confirmDeleteSelection).active = canManageSelection();
		button("<", layout.gridX(), y + h - 25, 20, 18, () -> movePage(-1)).active = page > 0 || offset > 0;
		// Forward stays active while more rows remain on this server page or, outside account
		// scope, while a further 12-row server page exists.
		button(">", layout.gridX() + layout.gridWidth() - 20, y + h - 25, 20, 18, () -> movePage(1))
				.active = offset + pageCapacity() < librarySize() || !accountScope && (page + 1) * 12 < total();
		final JsonArray entries = rows();
		for (int n = 0; n < layout.capacity(); n++) {
			// The "add" card stays in the first slot on every page
			final int i = addSlots() == 1 && n == 0 ? 0 : offset + n;
			// Slot 0 always shows rows[0], the add card, and slot n shows rows[offset + n]. With
			// offset 11, slot 1 shows rows[12], which is asset 11, so each page follows on from
			// the last.
			if (i >= entries.size()) break;
			final JsonObject row = entries.get(i).getAsJsonObject();
			final int tx = layout.gridX() + n % layout.columns() * layout.cellWidth();
			final int ty = layout.gridY() + n / layout.columns() * layout.cellHeight();
			// Local rows load their texture from disk once. Server rows request a thumbnail, and
			// default rows and synthetic "ui_" rows skip loading.
			if (row.has("local")) {
				final LocalWardrobe.Entry entry = localEntry(row);
				if (entry != null) loadLocalTexture(entry);
			} else if (!row.has("default") && !row.get("id").getAsString().startsWith("ui_"))
				Textures.thumbnail(row, kind);
			final WardrobeButton card = addRenderableWidget(new WardrobeButton(UiText.rowName(row), tx, ty, layout.cellWidth() - 7, layout.cellHeight() - 7,
					() -> {
						if (row.get("id").getAsString().equals("ui_add")) startImport();
						else choose(row);
					},
					(g, bx, by, bw, bh, hover) -> renderCard(g, row, bx, by, bw, bh, hover)));
			// Only the add card depends on busy state; asset cards stay clickable.
			card.active = !row.get("id").getAsString().equals("ui_add") || !accountBusy && !uploading;
		}
		// The first build starts the account fetch once, and the first server request is sent if
		// none has been made.
		if (!accountStarted) startAccount(false);
		if (requested == 0L) request();
		if (tutorial >= 0) {
			// Disables every widget built so far. The tutorial buttons are added after this loop,
			// so they stay active.
			for (GuiEventListener child : children()) if (child instanceof AbstractWidget widget) widget.active = false;
			int tx = (width - tutorialWidth()) / 2;
			int ty = tutorialY();
			int tw = tutorialWidth();
			tutorialButtons.add(tutorialButton(text("tutorial.skip"), tx + 10, ty + tutorialHeight() - 26, 48, 18, this::finishTutorial));
			tutorialButtons.add(tutorialButton(Component.literal("<"), tx + tw - 120, ty + tutorialHeight() - 26, 22, 18, () -> {
				tutorial = Math.max(0, tutorial - 1);
				rebuildWidgets();
			}));
			// The back button is disabled on the first step.
			tutorialButtons.get(1).active = tutorial > 0;
			// On the last step, index 4, the forward button finishes the tutorial instead of
			// advancing.
			tutorialButtons.add(tutorialButton(tutorial == 4 ? text("tutorial.finish") : text("tutorial.next"), tx + tw - 92, ty + tutorialHeight() - 26, 82, 18, () -> {
				if (tutorial == 4) finishTutorial();
				else {
					tutorial++;
					rebuildWidgets();
				}
			}));
		}
	}

	/**
	 * Draws one grid card. The add card is a plus sign, and an asset card shows its thumbnail or
	 * model, a selection bar, its truncated name, a marker when active and a status label when not
	 * ready.
	 */
	private void renderCard(final GuiGraphics g, final JsonObject row, final int x, final int y, final int w, final int h, final boolean hover) {
		final String id = row.get("id").getAsString();
		if (id.equals("ui_add")) {
			g.fill(x, y, x + w, y + h - 13, hover ? 0xFF293E52 : 0xFF202830);
			border(g, x, y, x + w, y + h - 13, hover ? 0xFF8AAFCB : 0xFF46535F);
			final int cx = x + w / 2;
			final int cy = y + (h - 13) / 2;
			g.fill(cx - 7, cy - 1, cx + 8, cy + 2, 0xFFD6E4EF);
			g.fill(cx - 1, cy - 7, cx + 2, cy + 8, 0xFFD6E4EF);
			return;
		}
		final boolean chosen = id.equals(selected);
		g.fill(x, y, x + w, y + h - 13, hover ? 0xFF303030 : 0xFF222222);
		// Capes get a square thumbnail of side min(w-8, h-20). Skins and outfits need
		// minecraft.player for the player model; without one, TitleAvatar draws it.
		if (row.has("default")) g.drawCenteredString(font, text("wardrobe.default"), x + w / 2, y + (h - 20) / 2, 0xFFAAAAAA);
		else if (kind.equals("capes")) Textures.drawThumbnail(g, row, x + (w - Math.min(w - 8, h - 20)) / 2, y + 3, Math.min(w - 8, h - 20));
		else if (minecraft.player != null)
			Textures.renderModel(g, row, kind, x, y + 2, x + w, y + h - 16, Math.max(12, (h - 20) / 2), x + w / 2, y + (h - 14) / 2, minecraft.player);
		else
			TitleAvatar.render(g, x, y + 2, x + w, y + h - 16, Math.max(12, (h - 20) / 2), x + w / 2, y + (h - 14) / 2, row, kind);
		g.fill(x, y + h - 15, x + w, y + h - 13, chosen ? 0xFFDEDEDE : 0xFF666666);
		if (chosen) border(g, x, y, x + w, y + h - 13, 0xFFDEDEDE);
		final String text = font.plainSubstrByWidth(UiText.rowName(row), w - 3);
		g.drawString(font, text, x + 1, y + h - 10, 0xFFCCCCCC);
		if (isActive(row)) {
			g.fill(x + 2, y + 2, x + 12, y + 12, 0xFF397746);
			g.drawString(font, "*", x + 5, y + 4, 0xFFFFFFFF);
		}
		// Known statuses are translated; any other status string is passed to UiText.resolve.
		if (row.has("status") && !row.get("status").getAsString().equals("ready"))
			g.drawString(font, font.plainSubstrByWidth(switch (row.get("status").getAsString()) {
				case "pending" -> tr("wardrobe.asset_status.pending");
				case "processing" -> tr("wardrobe.asset_status.processing");
				case "failed" -> tr("wardrobe.asset_status.failed");
				default -> UiText.resolve(row.get("status").getAsString());
			}, w - 4), x + 2, y + 3, 0xFFEAC684);
	}

	/**
	 * Local rows follow the library's own selection for this kind when there is one; otherwise
	 * they check whether the server profile equips them. Any library error counts as inactive.
	 * Account rows use their "active" flag.
	 */
	private boolean isActive(final JsonObject row) {
		if (row.has("local")) {
			try {
				LocalWardrobe.Entry entry = localEntry(row);
				if (entry == null) return false;
				LocalWardrobe library = ClientUi.localLibrary();
				if (library.hasSelection(kind)) return library.active(entry);
				return LocalWardrobe.serverEquips(entry, row.get("server_id"), serverProfile());
			} catch (Exception ignored) {
				return false;
			}
		}
		if (accountScope) return row.has("active") && row.get("active").getAsBoolean();
		JsonObject profile = serverProfile();
		// Server rows are active when the profile's selection holds a matching "<root>_id", such
		// as "skin_id" for skins, compared as JSON elements.
		if (profile == null || !profile.has("selection") || !profile.get("selection").isJsonObject()) return false;
		JsonElement id = profile.getAsJsonObject("selection").get(root() + "_id");
		return id != null && id.equals(row.get("id"));
	}

	/**
	 * Draws a one-pixel outline inside the rectangle; r and b are exclusive edges.
	 */
	private static void border(final GuiGraphics g, final int x, final int y, final int r, final int b, final int color) {
		g.fill(x, y, r, y + 1, color);
		g.fill(x, b - 1, r, b, color);
		g.fill(x, y, x + 1, b, color);
		g.fill(r - 1, y, r, b, color);
	}

	/**
	 * Blocked during the tutorial and busy states. The native dialog filters to PNG files and
	 * returns null when cancelled.
	 */
	private void startImport() {
		if (accountBusy || uploading || tutorial >= 0) return;
		final String file = TinyFileDialogs.tinyfd_openFileDialog(tr("wardrobe.import_png"), "", null, "PNG", false);
		if (file != null) importFile(Path.of(file));
	}

	private void addItem() {
		if (accountBusy || uploading) return;
		if (kind.equals("outfits")) {
			if (validName()) ClientUi.command("outfit create " + safeName());
		} else startImport();
	}

	/**
	 * A blank sanitized name puts a prompt in the status line and focuses the name box.
	 */
	private boolean validName() {
		if (!safeName().isBlank()) return true;
		ClientUi.status = "arthous_skins_ui.wardrobe.enter_name";
		name.setFocused(true);
		return false;
	}

	/**
	 * Replaces each character outside letters, digits, '_' and '-' with '_', so "my skin!" becomes
	 * "my_skin_".
	 */
	private String safeName() {
		return nameValue.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/**
	 * Outfits force server scope. Other tabs switch to account scope when a profile is loaded and
	 * the user has not picked a scope.
	 */
	private void tab(final String next) {
		if (accountBusy || uploading) return;
		kind = next;
		if (kind.equals("outfits")) accountScope = false;
		else if (accountProfile != null && !scopeChosen) accountScope = true;
		page = 0;
		offset = 0;
		selected = "";
		Textures.stopPreview();
		request();
		rebuildWidgets();
	}

	/**
	 * Account scope fetches the profile again unless a call is already running. Server scope asks
	 * ClientUi for this kind and page only when connected.
	 */
	private void request() {
		requested = System.currentTimeMillis();
		if (accountScope) {
			if (!accountBusy) startAccount(true);
		} else if (connected()) ClientUi.request(kind, page);
	}

	/**
	 * Rebuilds only while this screen is the one shown, since async callbacks may arrive after it
	 * closes.
	 */
	public void updated() {
		if (minecraft.screen == this) rebuildWidgets();
	}

	/**
	 * Returns true when it sent a new request, and false when the screen is not shown or is in
	 * account scope.
	 */
	boolean serverChanged() {
		if (minecraft == null || minecraft.screen != this) return false;
		if (accountScope) return false;
		request();
		return true;
	}

	/**
	 * Ids of local entries already sent for a thumbnail, so each file is read once per screen. A
	 * failed read removes its id so it can be tried again.
	 */
	private final Set<String> localTextures = new HashSet<>();

	private void loadLocalTexture(final LocalWardrobe.Entry entry) {
		if (!localTextures.add(entry.id())) return;
		try {
			final JsonObject row = localRow(entry);
			// The file's bytes travel to Textures.thumbnail as Base64 in "image_data".
			row.addProperty("image_data", Base64.getEncoder().encodeToString(ClientUi.localLibrary().read(entry)));
			Textures.thumbnail(row, entry.kind());
		} catch (Exception e) {
			localTextures.remove(entry.id());
			ClientUi.status = "arthous_skins_ui.wardrobe.read_local_failed";
		}
	}

	/**
	 * Account skins are uploaded straight to the account. Account capes instead drop to the
	 * server/local scope and are saved locally like any server-scope import. Any exception,
	 * including a failed validation, only sets the invalid-file status.
	 */
	private void importFile(final Path file) {
		if (tutorial >= 0 || accountBusy || uploading || ClientUi.managingLocal()) return;
		try {
			// Validates the file before anything is changed
			AccountApi.readPng(file, kind.equals("capes"));
			if (accountScope && kind.equals("skins")) {
				// Copies the model into a local, so the upload on the worker thread is not
				// affected by later toggles.
				final String model = this.model;
				final byte[] png = AccountApi.readPng(file);
				mutateAccount(tr("wardrobe.upload_account_skin", tr("wardrobe.model." + model)), () -> {
					account.uploadSkin(png, model);
					return new AccountPreview(png, model);
				});
				return;
			}
			if (accountScope && kind.equals("capes")) {
				accountScope = false;
				scopeChosen = true;
				selected = "";
				offset = 0;
				page = 0;
				Textures.stopPreview();
			}
			if (safeName().isBlank()) {
				// Derives a name from the file when none is typed: "Cool Skin.PNG" becomes
				// "Cool_Skin". The name is cut to 32 characters to match the name box limit.
				final String base = file.getFileName().toString().replaceFirst("(?i)[.]png$", "").replaceAll("[^A-Za-z0-9_-]", "_");
				nameValue = base.isBlank() ? tr("wardrobe.default_name") : base.substring(0, Math.min(32, base.length()));
			}
			final byte[] bytes = AccountApi.readPng(file, kind.equals("capes"));
			// Saves the import in the local library, then selects it and starts a sync so the new
			// entry is sent on.
			final LocalWardrobe.Entry entry = ClientUi.localLibrary().save(kind, safeName(), model, bytes, true);
			offset = 0;
			page = 0;
			choose(localRow(entry));
			ClientUi.status = "arthous_skins_ui.wardrobe.saved_local";
			ClientUi.syncLocal();
			rebuildWidgets();
		} catch (Exception e) {
			ClientUi.status = kind.equals("capes") ? "arthous_skins_ui.wardrobe.invalid_cape" : "arthous_skins_ui.wardrobe.invalid_skin";
		}
	}

	@Override
	public void tick() {
		super.tick();
		final boolean active = ClientUi.preparingLocal();
		final boolean busy = ClientUi.syncingLocal();
		if (uploading != active || syncing != busy) {
			uploading = active;
			syncing = busy;
			rebuildWidgets();
		}
	}

	/**
	 * Only the first dropped file is imported; outfits accept no files.
	 */
	public void onFilesDrop(final List<Path> files) {
		if (tutorial >= 0 || accountBusy || files.isEmpty() || kind.equals("outfits")) return;
		importFile(files.getFirst());
	}

	/**
	 * Runs once unless refresh is true. An access token shorter than 32 characters is treated as
	 * an offline account, and no fetch is made. The AccountApi is created once and reused.
	 */
	private void startAccount(final boolean refresh) {
		if (accountBusy || accountStarted && !refresh) return;
		accountStarted = true;
		final User user = minecraft.getUser();
		final String token = user.getAccessToken();
		if (token == null || token.length() < 32) {
			accountMessage = "arthous_skins_ui.wardrobe.offline_account";
			return;
		}
		if (account == null) account = new AccountApi(token, user.getProfileId());
		accountBusy = true;
		final ClientPacketListener connection = minecraft.getConnection();
		// The profile is fetched on a virtual thread, and the outcome is applied on the client
		// thread.
		Thread.startVirtualThread(() -> {
			JsonObject profile = null;
			String error = null;
			try {
				profile = account.profile();
			} catch (Exception e) {
				error = accountError(e);
			}
			final JsonObject result = profile;
			final String failure = error;
			minecraft.execute(() -> {
				// accountBusy is cleared before the staleness check, so a result that is dropped
				// still frees the screen for new calls.
				accountBusy = false;
				if (minecraft.getConnection() != connection || minecraft.screen != this) return;
				accountProfile = result;
				accountMessage = result == null ? failure : "arthous_skins_ui.wardrobe.account_connected";
				// Switches to account scope automatically only when the user has not chosen a
				// scope and is not on the outfits tab.
				if (result != null && !scopeChosen && !kind.equals("outfits")) {
					accountScope = true;
					selected = "";
					offset = 0;
					page = 0;
					ClientUi.status = "";
				}
				if (result == null && accountScope) ClientUi.status = accountMessage;
				updated();
			});
		});
	}

	private String accountError(final Exception e) {
		return UiText.error(e);
	}

	/**
	 * Texture bytes and model, used to show an account change right away.
	 */
	private record AccountPreview(byte[] png, String model) { }

	@FunctionalInterface
	private interface AccountAction {
		/**
		 * Returns the preview to show, or null when there is nothing to preview, as with a reset.
		 */
		AccountPreview run() throws Exception;
	}

	/**
	 * Defaults to accountWrite = true, meaning the action changed the account itself.
	 */
	private void mutateAccount(final String progress, final AccountAction action) {
		mutateAccount(progress, action, true);
	}

	/**
	 * Runs action on a virtual thread and then marks this kind to follow the account in the local
	 * library and fetches the profile again. The status depends on connection and accountWrite:
	 * with no connection the change applies on joining, and on a server it is shown temporarily.
	 * If the action succeeded but a later step failed, changed stays true and a partial-success
	 * message is used.
	 */
	private void mutateAccount(final String progress, final AccountAction action, final boolean accountWrite) {
		if (accountBusy || accountProfile == null || ClientUi.managingLocal()) return;
		final String changedKind = kind;
		accountBusy = true;
		ClientUi.status = progress;
		rebuildWidgets();
		final ClientPacketListener connection = minecraft.getConnection();
		Thread.startVirtualThread(() -> {
			boolean changed = false;
			JsonObject profile = null;
			AccountPreview temporary = null;
			String status;
			try {
				temporary = action.run();
				changed = true;
				ClientUi.localLibrary().selectAccount(changedKind);
				profile = account.profile();
				status = connection == null
						? accountWrite ? "arthous_skins_ui.wardrobe.account_updated_join" : "arthous_skins_ui.wardrobe.account_selected"
						: accountWrite ? "arthous_skins_ui.wardrobe.account_updated_temporary"
								: "arthous_skins_ui.wardrobe.account_applied_temporary";
			} catch (Exception e) {
				status = changed
						? accountWrite ? "arthous_skins_ui.wardrobe.account_sent_reopen" : "arthous_skins_ui.wardrobe.account_loaded_refresh_failed"
						: accountError(e);
			}
			final JsonObject result = profile;
			final String message = status;
			final boolean applied = changed;
			final AccountPreview preview = temporary;
			minecraft.execute(() -> {
				// After a successful change with a preview, the title-screen avatar is updated
				// when there was no connection before or after. On the same connection, a
				// temporary account look is pushed. Otherwise, including when the preview is null,
				// a local sync runs.
				if (applied) {
					if (preview != null && connection == null && minecraft.getConnection() == null)
						TitleAvatar.accountPreview(changedKind, preview.model(), preview.png());
					if (preview != null && minecraft.getConnection() == connection)
						ClientUi.temporaryAccount(connection, changedKind, preview.model(), preview.png());
					else ClientUi.syncLocal();
				}
				accountBusy = false;
				// A result that arrives after the connection or screen changed updates nothing on
				// the screen. The avatar and sync steps above still ran.
				if (minecraft.getConnection() != connection || minecraft.screen != this) return;
				if (result != null) accountProfile = result;
				selected = "";
				Textures.stopPreview();
				ClientUi.status = message;
				updated();
			});
		});
	}

	private void applySelection() {
		final JsonObject row = selectedRow();
		if (row == null || accountBusy || ClientUi.preparingLocal() || ClientUi.managingLocal()) return;
		if (!accountScope && !row.has("local") && ClientUi.syncingLocal()) return;
		// Account skins: the default row only works with the classic model. A row with an image is
		// downloaded and uploaded again only when the model changes, and that flag is passed as
		// accountWrite. Any other case just selects the account skin locally.
		if (accountScope && kind.equals("skins")) {
			if (row.has("default") && !model.equals("classic")) {
				ClientUi.status = "arthous_skins_ui.wardrobe.choose_slim_png";
				return;
			}
			if (row.has("image_url")) {
				final String variant = model;
				final String url = row.get("image_url").getAsString();
				final boolean changeModel = !model.equals(row.get("model").getAsString());
				mutateAccount(
						tr("wardrobe.apply_account_model", tr("wardrobe.model." + variant)),
						() -> {
							byte[] png = AccountApi.readTexture(url, false);
							if (changeModel) account.uploadSkin(png, variant);
							return new AccountPreview(png, variant);
						},
						changeModel);
				return;
			}
			try {
				ClientUi.localLibrary().selectAccount("skins");
				ClientUi.syncLocal();
				selected = "";
				Textures.stopPreview();
				ClientUi.status = "arthous_skins_ui.wardrobe.applying_account_skin";
				updated();
			} catch (Exception e) {
				ClientUi.status = "arthous_skins_ui.wardrobe.save_account_selection_failed";
			}
			return;
		}
		// Account capes download their texture for preview and set the account cape by
		// "account_id".
		if (accountScope && kind.equals("capes")) {
			final String id = row.get("account_id").getAsString();
			final String url = row.get("image_url").getAsString();
			mutateAccount("arthous_skins_ui.wardrobe.applying_account_cape", () -> {
				byte[] png = AccountApi.readTexture(url, true);
				account.cape(id);
				return new AccountPreview(png, "classic");
			});
			return;
		}
		// Account scope with any other kind does nothing.
		if (accountScope) return;
		final LocalWardrobe.Entry local = localEntry(row);
		// Local rows are selected in the library with the current model, and then chosen again
		// from the updated entry.
		if (local != null) {
			try {
				final LocalWardrobe.Entry applied = ClientUi.localLibrary().select(local, model);
				choose(localRow(applied));
				ClientUi.syncLocal();
			} catch (Exception e) {
				ClientUi.status = "arthous_skins_ui.wardrobe.save_local_selection_failed";
			}
			return;
		}
		try {
			// Server rows clear the local selection first, both skins and capes for outfits, so
			// the server's choice takes effect.
			if (kind.equals("outfits")) {
				ClientUi.localLibrary().clearSelection("skins");
				ClientUi.localLibrary().clearSelection("capes");
			} else ClientUi.localLibrary().clearSelection(kind);
		} catch (Exception e) {
			ClientUi.status = "arthous_skins_ui.wardrobe.save_local_selection_failed";
			return;
		}
		ClientUi.syncLocal();
		// Adds the model only for skins shown in a model other than their own, as in "skin select
		// <id> slim".
		final String variant = kind.equals("skins") && !model.equals(LocalWardrobe.skinModel(row, kind)) ? " " + model : "";
		ClientUi.command(root() + " select " + selected + variant);
	}

	/**
	 * Rename and delete work only on a selected row outside account scope while nothing else is
	 * running.
	 */
	private boolean canManageSelection() {
		return selectedRow() != null && !accountScope && !accountBusy && !uploading
				&& !ClientUi.syncingLocal() && !ClientUi.managingLocal();
	}

	private void renameSelection() {
		if (!canManageSelection()) return;
		final String label = nameValue.trim();
		// Names are trimmed and must have 1 to 40 letters, digits, underscores, spaces or hyphens.
		// Unlike safeName, spaces are allowed.
		if (label.isBlank() || label.length() > 40 || !label.matches("[A-Za-z0-9_ -]+")) {
			ClientUi.status = "arthous_skins_ui.wardrobe.invalid_name";
			name.setFocused(true);
			return;
		}
		manageSelection(selectedRow(), "rename", label);
	}

	private void confirmDeleteSelection() {
		if (!canManageSelection()) return;
		// Deep-copies the row, so the confirmation acts on the row as it was when asked, even if
		// the snapshot changes while the dialog is open.
		final JsonObject row = selectedRow().deepCopy();
		final String label = UiText.rowName(row);
		minecraft.setScreen(new ConfirmScreen(confirmed -> {
			minecraft.setScreen(this);
			if (confirmed) manageSelection(row, "delete", null);
		}, text("wardrobe.delete_title"), text("wardrobe.delete_prompt", label)));
	}

	/**
	 * Builds an intent for ClientUi.manageLocal. Local entries send the part of their content key
	 * before the first ':' as "sha256", plus their model and any "server_id". Server rows send
	 * their own id. The callback updates the library and status, then adjusts the screen only if
	 * it is still open on the same kind.
	 */
	private void manageSelection(final JsonObject target, final String action, final String label) {
		if (accountScope || accountBusy || ClientUi.syncingLocal() || ClientUi.managingLocal()) return;
		final String changedKind = kind;
		final String rowId = target.get("id").getAsString();
		final LocalWardrobe.Entry local = localEntry(target);
		final JsonObject intent = new JsonObject();
		intent.addProperty("kind", changedKind);
		intent.addProperty("action", action);
		if (local != null) {
			final String content = LocalWardrobe.contentKey(local);
			// A local entry whose content key cannot be made cannot be matched, so the action is
			// refused.
			if (content == null) {
				ClientUi.status = "arthous_skins_ui.wardrobe.identify_local_failed";
				return;
			}
			intent.addProperty("sha256", content.split(":", 2)[0]);
			intent.addProperty("model", local.model());
			if (target.has("server_id")) intent.add("id", target.get("server_id"));
		} else intent.addProperty("id", rowId);
		if (label != null) intent.addProperty("name", label);
		ClientUi.manageLocal(intent, () -> {
			try {
				LocalWardrobe.Entry renamed = null;
				if (local != null) {
					if (action.equals("delete")) ClientUi.localLibrary().delete(local);
					else renamed = ClientUi.localLibrary().rename(local, label);
					ClientUi.syncLocal();
				}
				ClientUi.status = action.equals("delete") ? "arthous_skins_ui.wardrobe.deleted" : "arthous_skins_ui.wardrobe.renamed";
				if (minecraft.screen != this || !kind.equals(changedKind)) return;
				// Deleting the selected row clears the selection and name. Renaming a local row
				// selects the renamed entry.
				if (selected.equals(rowId)) {
					if (action.equals("delete")) {
						selected = "";
						nameValue = "";
						Textures.stopPreview();
					} else if (renamed != null) choose(localRow(renamed));
				}
				request();
				rebuildWidgets();
			} catch (Exception failed) {
				ClientUi.status = "arthous_skins_ui.wardrobe.update_local_failed";
				updated();
			}
		});
		// Rebuilds right after handing off the intent, without waiting for the callback.
		rebuildWidgets();
	}

	/**
	 * Server scope sends "<root> reset". Account scope removes the cape or restores the skin and
	 * returns no preview, so completion only runs a local sync.
	 */
	private void resetAppearance() {
		if (accountBusy) return;
		if (!accountScope) {
			ClientUi.command(root() + " reset");
			return;
		}
		boolean cape = kind.equals("capes");
		mutateAccount(cape ? "arthous_skins_ui.wardrobe.removing_account_cape" : "arthous_skins_ui.wardrobe.restoring_account_skin", () -> {
			if (cape) account.cape(null);
			else account.resetSkin();
			return null;
		});
	}

	private int tutorialWidth() {
		// At most 320 wide, with a 10-pixel margin on narrow screens.
		return Math.min(320, width - 20);
	}

	private int tutorialHeight() {
		// 29 for the title, 10 per wrapped line and 38 for the buttons, with a minimum of 122.
		// Four lines give 107, which rounds up to 122; seven lines give 137.
		return Math.max(122, 29 + font.split(text(TUTORIAL_TEXT[tutorial]), tutorialWidth() - 20).size() * 10 + 38);
	}

	private int tutorialY() {
		// Steps 2 and 3 highlight the grid and the preview, so the panel goes to the top. Other
		// steps place it near the bottom, but never above y = 12.
		return tutorial == 2 || tutorial == 3 ? 12 : Math.max(12, height - tutorialHeight() - 15);
	}

	private void finishTutorial() {
		tutorial = -1;
		TutorialState.finish();
		rebuildWidgets();
	}

	/**
	 * Darkens four rectangles around a highlight box chosen by step, leaving the box clear, then
	 * draws the step panel. The default box is the grid area.
	 */
	private void renderTutorial(final GuiGraphics g, final int mouseX, final int mouseY, final float delta) {
		int hx = layout.gridX();
		int hy = layout.gridY();
		int hr = hx + layout.gridWidth();
		int hb = layout.y() + layout.height() - 28;
		if (tutorial == 0 || tutorial == 4) { hx = layout.x() + 3; hy = layout.y() + 37; hr = hx + layout.sidebar() - 6; hb = hy + 96; }
		if (tutorial == 1) { hy = layout.y() + 32; hb = hy + 20; }
		if (tutorial == 2) { hx = layout.gridX(); hy = layout.gridY(); hr = hx + layout.cellWidth() - 7; hb = hy + layout.cellHeight() - 20; }
		if (tutorial == 3) { hx = layout.previewX() + 3; hy = layout.y() + 32; hr = layout.x() + layout.width() - 3; hb = layout.y() + layout.height() - 3; }
		g.fill(0, 0, width, hy, 0xD9080B10);
		g.fill(0, hb, width, height, 0xD9080B10);
		g.fill(0, hy, hx, hb, 0xD9080B10);
		g.fill(hr, hy, width, hb, 0xD9080B10);
		border(g, hx - 1, hy - 1, hr + 1, hb + 1, 0xFF70D5FA);
		final int x = (width - tutorialWidth()) / 2;
		final int y = tutorialY();
		final int w = tutorialWidth();
		g.fill(x, y, x + w, y + tutorialHeight(), 0xFF222831);
		border(g, x, y, x + w, y + tutorialHeight(), 0xFF5A8099);
		g.drawString(font, tutorial + 1 + " / 5  ·  " + tr(TUTORIAL_TITLES[tutorial]), x + 10, y + 10, 0xFF70D5FA);
		int line = 0;
		for (FormattedCharSequence text : font.split(text(TUTORIAL_TEXT[tutorial]), w - 20))
			g.drawString(font, text, x + 10, y + 29 + line++ * 10, 0xFFE0E0E0);
		// The tutorial buttons are drawn here because they were registered without rendering.
		for (WardrobeButton button : tutorialButtons) button.render(g, mouseX, mouseY, delta);
	}

	@Override
	public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float delta) {
		g.fill(0, 0, width, height, 0xF0181818);
		final int x = layout.x();
		final int y = layout.y();
		final int right = x + layout.width();
		final int bottom = y + layout.height();
		final int px = layout.previewX();
		g.fill(x, y, right, bottom, 0xFF181818);
		border(g, x, y, right, bottom, 0xFF2C2C2C);
		g.fill(x, y, right, y + 32, 0xFF242424);
		g.fill(x + layout.sidebar(), y, x + layout.sidebar() + 2, bottom, 0xFF303030);
		g.fill(px, y, px + 2, bottom, 0xFF303030);
		g.drawString(font, font.plainSubstrByWidth(tr("wardrobe.title"), layout.sidebar() - 12), x + 8, y + 12, 0xFFDDDDDD);
		if (layout.gridWidth() > 160) g.drawString(font, kindLabel() + " [" + displayTotal() + "]", layout.gridX(), y + 12, 0xFFDDDDDD);
		final int center = layout.gridX() + layout.gridWidth() / 2;
		final JsonObject row = selectedRow();
		final String label = row == null ? kind.equals("capes") ? tr("wardrobe.select_cape") : tr("wardrobe.current_appearance") : UiText.rowName(row);
		g.drawCenteredString(font, font.plainSubstrByWidth(label, layout.preview() - 62), px + layout.preview() / 2, y + 12, 0xFFDDDDDD);
		if (kind.equals("capes")) {
			if (row != null) {
				final int available = Math.min(layout.preview() - 24, layout.height() - 154);
				// Cape size starts at three quarters of the space and adds twice the zoom, kept
				// between 16 and the full space. With 120 available and zoom 10 it is min(120,
				// 90+20) = 110.
				final int size = Math.max(16, Math.min(available, available * 3 / 4 + zoom * 2));
				Textures.drawThumbnail(g, row, px + (layout.preview() - size) / 2, y + 34 + (layout.height() - 142 - size) / 2, size);
			}
		} else if (row != null && row.has("default"))
			g.drawCenteredString(font, text("wardrobe.default_account_skin"), px + layout.preview() / 2, y + (layout.height() - 108) / 2, 0xFFAAAAAA);
		else if (minecraft.player != null) {
			// Model scale is the smaller of a third of the preview width and half the free height,
			// plus zoom, with a minimum of 16.
			final int scale = Math.max(16, Math.min(layout.preview() / 3, (layout.height() - 142) / 2) + zoom);
			if (row != null)
				Textures.renderModel(g, previewRow(), kind, px + 4, y + 34, right - 4, bottom - 108, scale, mouseX, mouseY, minecraft.player);
			else
				ClientVersion.preview(g, px + 4, y + 34, right - 4, bottom - 108, scale, mouseX, mouseY, minecraft.player);
		} else {
			final int scale = Math.max(16, Math.min(layout.preview() / 3, (layout.height() - 142) / 2) + zoom);
			TitleAvatar.render(g, px + 4, y + 34, right - 4, bottom - 108, scale, mouseX, mouseY, row == null ? null : previewRow(), kind);
		}
		if (librarySize() == 0) {
			String message = accountScope
					? accountBusy ? tr("wardrobe.loading_account") : tr("wardrobe.empty_account")
					: ClientUi.snapshot == null ? tr("wardrobe.connecting") : tr("wardrobe.empty_page");
			// In server scope, an empty grid with no snapshot 5 seconds after the last request is
			// reported as an unavailable server.
			if (!accountScope && System.currentTimeMillis() - requested > 5000L && ClientUi.snapshot == null) message = tr("wardrobe.server_unavailable");
			g.drawCenteredString(font, font.plainSubstrByWidth(message, layout.gridWidth() - 4), center, y + 65, 0xFF909090);
		}
		// Reads "server page · grid page/grid pages". Page 0 with offset 11 and 25 assets at 11
		// per page shows "1 · 2/3".
		g.drawCenteredString(font, page + 1 + " · " + (offset / pageCapacity() + 1) + "/" + Math.max(1, (librarySize() + pageCapacity() - 1) / pageCapacity()),
				center, bottom - 20, 0xFF999999);
		super.render(g, mouseX, mouseY, delta);
		// An empty status during an account call shows a loading text; at most two wrapped lines
		// are drawn below the panel.
		final String status = ClientUi.status.isBlank() && accountBusy ? tr("wardrobe.loading") : UiText.resolve(ClientUi.status);
		final List<FormattedCharSequence> lines = font.split(Component.literal(status), width - 20);
		for (int i = 0; i < Math.min(2, lines.size()); i++)
			g.drawString(font, lines.get(i), 10, Math.min(height - 20, bottom + 3) + i * 10, 0xFFE4C69B);
		if (tutorial >= 0) {
			// The overlay is wrapped in begin/end with finally, so endOverlay runs even if
			// rendering throws.
			ClientVersion.beginOverlay(g);
			try {
				renderTutorial(g, mouseX, mouseY, delta);
			} finally {
				ClientVersion.endOverlay(g);
			}
		}
	}

	@Override
	public void onClose() {
		if (tutorial >= 0) finishTutorial();
		else minecraft.setScreen(parent);
	}

	@Override
	public void removed() {
		Textures.stopPreview();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
