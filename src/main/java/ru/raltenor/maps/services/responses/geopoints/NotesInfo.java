/*
 * Picks a drawable for one banknote denomination in an ATM: value chooses the denomination branch
 * and amountType chooses the none, few or many icon within it. Every unmatched case falls back to
 * getUnknownAmountIcon, which still picks the denomination's own generic icon when it can.
 */
package ru.raltenor.maps.services.responses.geopoints;

import java.io.Serializable;

import ru.raltenor.maps.MapResources;

public class NotesInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int AMOUNT_TYPE_NONE     = 0; // нет банкнот
	public static final int AMOUNT_TYPE_FEW      = 1; // мало банкнот
	public static final int AMOUNT_TYPE_MANY     = 2; // много банкнот
	public static final int AMOUNT_TYPE_UNKNOWN  = 3; // номинал определен но сумма неизвестна

	/**
	 * Not read by any of the icon methods.
	 */
	public String currency;
	public Long value; // номинал - на него можно опираться при определении иконки
	public Integer amountType; // тип суммы - на основе него выбираем иконку в маленькой последовательности

	/**
	 * Only 100, 500, 1000 and 5000 get their own branch; value 200 or null ends at the generic 100
	 * icon, and value 500 with amountType 1 gives ic_money_500_few.
	 */
	public int getResourceFromAmount() {
		if (value == null) {
			// нельзя определить номинал - простая иконка
			return getUnknownAmountIcon();
		}

		switch (value.intValue()) {
			case 100:
				return get100();
			case 500:
				return get500();
			case 1000:
				return get1000();
			case 5000:
				return get5000();
			default:
				return getUnknownAmountIcon();
		}
	}

	/**
	 * A null amountType, AMOUNT_TYPE_UNKNOWN and any number outside 0 to 3 all fall back to the
	 * generic icon, here ic_money_100_hz; get500, get1000 and get5000 follow the same pattern.
	 */
	private int get100() {
		if (amountType == null) {
			return getUnknownAmountIcon();
		}
		switch (amountType) {
			case AMOUNT_TYPE_NONE:
				return MapResources.drawable.ic_money_100_none;
			case AMOUNT_TYPE_FEW:
				return MapResources.drawable.ic_money_100_few;
			case AMOUNT_TYPE_MANY:
				return MapResources.drawable.ic_money_100_many;
			case AMOUNT_TYPE_UNKNOWN:
				return getUnknownAmountIcon();
		}
		return getUnknownAmountIcon();
	}

	private int get500() {
		if (amountType == null) {
			return getUnknownAmountIcon();
		}
		switch (amountType) {
			case AMOUNT_TYPE_NONE:
				return MapResources.drawable.ic_money_500_none;
			case AMOUNT_TYPE_FEW:
				return MapResources.drawable.ic_money_500_few;
			case AMOUNT_TYPE_MANY:
				return MapResources.drawable.ic_money_500_many;
			case AMOUNT_TYPE_UNKNOWN:
				return getUnknownAmountIcon();
		}

		return getUnknownAmountIcon();
	}

	private int get1000() {
		if (amountType == null) {
			return getUnknownAmountIcon();
		}
		switch (amountType) {
			case AMOUNT_TYPE_NONE:
				return MapResources.drawable.ic_money_1000_none;
			case AMOUNT_TYPE_FEW:
				return MapResources.drawable.ic_money_1000_few;
			case AMOUNT_TYPE_MANY:
				return MapResources.drawable.ic_money_1000_many;
			case AMOUNT_TYPE_UNKNOWN:
				return getUnknownAmountIcon();
		}

		return getUnknownAmountIcon();
	}

	private int get5000() {
		if (amountType == null) {
			return getUnknownAmountIcon();
		}
		switch (amountType) {
			case AMOUNT_TYPE_NONE:
				return MapResources.drawable.ic_money_5000_none;
			case AMOUNT_TYPE_FEW:
				return MapResources.drawable.ic_money_5000_few;
			case AMOUNT_TYPE_MANY:
				return MapResources.drawable.ic_money_5000_many;
			case AMOUNT_TYPE_UNKNOWN:
				return getUnknownAmountIcon();
		}

		return getUnknownAmountIcon();
	}

	/**
	 * Chosen by value alone, ignoring amountType: a known denomination gets its own generic icon,
	 * and null or any other value gets the 100 one, so value 1000 with amountType 3 yields
	 * ic_money_1000_hz.
	 */
	private int getUnknownAmountIcon() {
		if (value == null) {
			return MapResources.drawable.ic_money_100_hz;
		}

		switch (value.intValue()) {
			case 100:
				return MapResources.drawable.ic_money_100_hz;
			case 500:
				return MapResources.drawable.ic_money_500_hz;
			case 1000:
				return MapResources.drawable.ic_money_1000_hz;
			case 5000:
				return MapResources.drawable.ic_money_5000_hz;
			default:
				return MapResources.drawable.ic_money_100_hz;
		}
	}

}
