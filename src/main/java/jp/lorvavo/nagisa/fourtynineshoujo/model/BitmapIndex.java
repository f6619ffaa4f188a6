package jp.lorvavo.nagisa.fourtynineshoujo.model;

/**
 * Names thirteen bitmap slots. Each constant's ordinal follows the order written here, so
 * reordering them changes the ordinals.
 */
public enum BitmapIndex {
	FAN_STANDING,
	FAN_KUSSHIN,
	FAN_OUTGOING_LEFT,
	FAN_OUTGOING_RIGHT,
	FAN_50_STANDING,
	FAN_50_KUSSHIN,
	IDLE_LEFT,
	IDLE_RIGHT,
	IDLE_AKUSHU_LEFT,
	IDLE_AKUSHU_RIGHT,
	BACKGROUND,
	SHINKA_IDLE_LEFT,
	MONEY
}
