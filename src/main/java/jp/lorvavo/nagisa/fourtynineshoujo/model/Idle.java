/*
 * Describes one stage by number. It stores only resource ids, resolved from names of the form
 * stage<n>_*, and never the resources themselves. setStage can point an instance at another stage
 * and recomputes every id, while currentMoney is kept separately and left as it is. The shared
 * question instance stands for an unknown entry: its ids stay 0, and its album image is a fixed
 * drawable.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.model;

import android.content.Context;

import jp.lorvavo.nagisa.fourtynineshoujo.R;

public class Idle {

	private final static String TYPE_STRING = "string";
	private final static String TYPE_INTEGER = "integer";
	private final static String TYPE_DRAWABLE = "drawable";

	private final static String RESOURCE_NAME = "stage%d_name";
	private final static String RESOURCE_DESCRIPTION = "stage%d_description";
	private final static String RESOURCE_MONEY = "stage%d_money";
	private final static String RESOURCE_RIGHT = "stage%d_right";
	private final static String RESOURCE_LEFT = "stage%d_left";
	private final static String RESOURCE_HANDSHAKE_RIGHT = "stage%d_akusyu_right";
	private final static String RESOURCE_HANDSHAKE_LEFT = "stage%d_akusyu_left";
	private final static String RESOURCE_ALBUM = "album_stage%d_right";
	private final static String RESOURCE_ALBUM_TITLE = "stage%d_title";

	/**
	 * Built with the private constructor, so stage is 0 and every id is 0. Being one static
	 * object, a setCurrentMoney call on it is seen by every user.
	 */
	public final static Idle question = new Idle(true);

	private int stage = 0;
	private int nameId, descriptionId, moneyId;
	private int rightImageId, leftImageId, handShakeRightImageId, handShakeLeftImageId;
	private int albumImageId, nextLevelImageId;
	private int albumTitleId;
	private int currentMoney = 0;
	private boolean isUnknown = false;
	private boolean isGameCleared;

	private Idle(boolean isUnknown) {
		this.isUnknown = isUnknown;
	}

	public Idle(Context context, int stage) {
		setStage(context, stage);
	}

	/**
	 * Formats the name with this.stage, so stage must be assigned before setIds runs. setStage
	 * does exactly that.
	 */
	private int getResource(Context context, String type, String name) {
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(
				String.format(name, this.stage),
				type, packageName);
	}

	/**
	 * Used to look up a resource of a stage other than the current one.
	 */
	private int getResource(Context context, String type, String name, int stage) {
		String packageName = context.getPackageName();
		return context.getResources().getIdentifier(
				String.format(name, stage),
				type, packageName);
	}

	private void setIds(Context context) {
		nameId = getResource(context, TYPE_STRING, RESOURCE_NAME);
		descriptionId = getResource(context, TYPE_STRING, RESOURCE_DESCRIPTION);
		moneyId = getResource(context, TYPE_INTEGER, RESOURCE_MONEY);
		rightImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_RIGHT);
		leftImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_LEFT);
		handShakeRightImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_HANDSHAKE_RIGHT);
		handShakeLeftImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_HANDSHAKE_LEFT);
		albumImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_ALBUM);
		albumTitleId = getResource(context, TYPE_DRAWABLE, RESOURCE_ALBUM_TITLE);
		// The game counts as cleared when the next stage has no left image. For example, at stage
		// 3 the code looks up stage4_left; if it is missing, the id is 0 and isGameCleared is
		// true.
		nextLevelImageId = getResource(context, TYPE_DRAWABLE, RESOURCE_LEFT, stage + 1);
		isGameCleared = (nextLevelImageId == 0);
	}

	/**
	 * Assigning stage before setIds is required, because each lookup reads this.stage.
	 */
	public void setStage(Context context, int stage) {
		this.stage = stage;
		setIds(context);
	}

	public static Idle getQuestion() {
		return question;
	}

	public int getStage() {
		return stage;
	}

	public int getNameId() {
		return nameId;
	}

	public int getDescriptionId() {
		return descriptionId;
	}

	public int getMoneyId() {
		return moneyId;
	}

	public int getRightImageId() {
		return rightImageId;
	}

	public int getLeftImageId() {
		return leftImageId;
	}

	public int getHandShakeRightImageId() {
		return handShakeRightImageId;
	}

	public int getHandShakeLeftImageId() {
		return handShakeLeftImageId;
	}

	public int getAlbumImageId() {
		// The unknown placeholder always shows the question drawable instead of its own id, which
		// is 0.
		return isUnknown ? R.drawable.album_question : albumImageId;
	}

	public int getNextLevelImageId() {
		return nextLevelImageId;
	}

	public boolean isUnknown() {
		return isUnknown;
	}

	public int getCurrentMoney() {
		return currentMoney;
	}

	public void setCurrentMoney(int currentMoney) {
		this.currentMoney = currentMoney;
	}

	public boolean isGameCleared() {
		return this.isGameCleared;
	}

	public int getAlbumTitleId() {
		return albumTitleId;
	}
}
