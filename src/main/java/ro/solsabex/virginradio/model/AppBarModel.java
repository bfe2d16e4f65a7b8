/*
 * Immutable description of an app bar: title, icon resource, navigation action and menu item id.
 * orElse merges it with a fallback model into a new instance.
 */
package ro.solsabex.virginradio.model;

public class AppBarModel {

	private String mTitle;
	private int mIcon;
	private Action mAction;
	private int mMenuItemId;

	public AppBarModel(String title, int icon, Action action) {
		this(title, icon, action, 0);
	}

	public AppBarModel(String title, int icon, Action action, int menuItemId) {
		mTitle = title;
		mIcon = icon;
		mAction = action;
		mMenuItemId = menuItemId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIcon() {
		return mIcon;
	}

	public Action getAction() {
		return mAction;
	}

	public int getMenuItemId() {
		return mMenuItemId;
	}

	/**
	 * Only a null title or a zero icon falls back to other. Action and menu item id always come
	 * from this model. When other is null, a plain copy of this model is returned.
	 */
	public AppBarModel orElse(AppBarModel other) {
		if (other == null) {
			return new AppBarModel(mTitle, mIcon, mAction, mMenuItemId);
		}

		String tempTitle = mTitle == null ? other.mTitle : mTitle;
		int tempIcon = mIcon == 0 ? other.mIcon : mIcon;

		return new AppBarModel(tempTitle, tempIcon, mAction, mMenuItemId);
	}

	public enum Action {
		OPEN_MENU,
		CLOSE_MENU,
		BACK,
	}

}
