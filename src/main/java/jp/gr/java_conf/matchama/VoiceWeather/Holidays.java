/*
 * Computes public holiday dates for two regions, chosen by an int where 0 selects the Japanese
 * rules and any other value the United States rules, and answers whether a given date is a
 * holiday. Each holiday factory builds a fresh Calendar for one holiday in one year. Each paired
 * substitute factory derives the observed date from it, returning the same date when no shift
 * applies. HolidayList assembles these into a list plus a parallel list of localized names from
 * the Context, emitting a substitute only when it differs from its base date. isHoliday instead
 * tries only the factories for the requested month, then falls back to up to ten user-defined
 * dates kept in SharedPreferences.
 */
package jp.gr.java_conf.matchama.VoiceWeather;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stateless holder of static methods; nothing is cached, so every call rebuilds its Calendar
 * objects from scratch.
 */
public class Holidays {
	/**
	 * Returns the year's holidays in a fixed order that is mostly, but not strictly,
	 * chronological, and fills OutHolidayNames so that name i belongs to date i. The names list is
	 * cleared first, so one list can be reused across calls, but it must be non-null and mutable.
	 * The returned list is not sorted, and sorting only one of the two lists would break the
	 * pairing with the names.
	 */
	public static List<Calendar> HolidayList(Context context, int Region, int Year, List<String> OutHolidayNames) {
		List<Calendar> holidayList = new ArrayList<Calendar>();
		OutHolidayNames.clear();

		// All Japanese dates are computed up front, including era-specific ones; only the year
		// conditions below decide which are emitted.
		if (Region == 0) {
			Calendar jp_newYearsDay          = Jp_NewYearsDay(Year);
			Calendar jp_newYearsDaySubstitute= Jp_NewYearsDaySubstitute(Year);
			Calendar jp_comingOfAgeDay       = Jp_ComingOfAgeDay(Year);
			Calendar jp_nationalFoundationDay    =  Jp_NationalFoundationDay(Year);
			Calendar jp_nationalFoundationDaySub =  Jp_NationalFoundationDaySubstitute(Year);
			Calendar jp_springEquinoxDay     = Jp_SpringEquinoxDay(Year);
			Calendar jp_springEquinoxDaySub  = Jp_SpringEquinoxDaySubstitute(Year);
			Calendar jp_shouwaDay            = Jp_ShouwaDay(Year);
			Calendar jp_shouwaDaySub         = Jp_ShouwaDaySubstitute(Year);
			Calendar jp_kenpouKinenDay       = Jp_KenpouKinenDay(Year);
			Calendar jp_kenpouKinenDaySub    = Jp_KenpouKinenDaySubstitute(Year);
			Calendar jp_midoriDay            = Jp_MidoriDay(Year);
			Calendar jp_midoriDaySub         = Jp_MidoriDaySubstitute(Year);
			Calendar jp_kodomoDay            = Jp_KodomoDay(Year);
			Calendar jp_kodomoDaySub         = Jp_KodomoDaySubstitute(Year);
			Calendar jp_HealthSportsDay      = Jp_HealthSportsDay(Year);
			Calendar jp_seaDay               = Jp_SeaDay(Year);
			Calendar jp_mountainDay          = Jp_MountainDay(Year);
			Calendar jp_mountainDay_Sub      = Jp_MountainDaySubstitute(Year);
			Calendar jp_respectForAgeDay     = Jp_RespectForAgeDay(Year);
			Calendar jp_autumnEquinoxDay     = Jp_AutumnEquinoxDay(Year);
			Calendar jp_autumnEquinoxDaySub  = Jp_AutumnEquinoxDaySubstitute(Year);
			Calendar jp_cultureDay           = Jp_CultureDay(Year);
			Calendar jp_cultureDaySub        = Jp_CultureDaySubstitute(Year);
			Calendar jp_laborThanksDay       = Jp_LaborThanksDay(Year);
			Calendar jp_laborThanksDaySub    = Jp_LaborThanksDaySubstitute(Year);
			Calendar jp_tennouBirthDay       = Jp_TennouBirthDay(Year);
			Calendar jp_tennouBirthDaySub    = Jp_TennouBirthDaySubstitute(Year);
			Calendar jp_2020_tennouBirthDay  = Jp_2020_TennouBirthDay(Year);
			Calendar jp_2020_tennouBirthDaySub = Jp_2020_TennouBirthDaySubstitute(Year);
			Calendar jp_2019_Sokui        = Jp_2019_SokuiDay();
			Calendar jp_2019_May02Holiday = Jp_2019_May_02_Holiday();
			Calendar jp_2019_Apr30Holiday = Jp_2019_Apr_30_Holiday();
			Calendar jp_2019_SokuiReiseiden = Jp_2019_SokuiReiseidenNoGiDay();

			holidayList.add(jp_newYearsDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NewYearsDay));
			// A substitute factory returns its base date unchanged when no shift applies, so
			// comparing the two decides whether a separate observed day exists. Here that happens
			// only when 1 January is a Sunday, which adds 2 January.
			if (!isSameCalendarDate(jp_newYearsDay, jp_newYearsDaySubstitute)) {
				holidayList.add(jp_newYearsDaySubstitute);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NewYearsDay_Sub));
			}

			holidayList.add(jp_comingOfAgeDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_ComingOfAgeDay));

			holidayList.add(jp_nationalFoundationDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NationalFoundationDay));
			if (!isSameCalendarDate(jp_nationalFoundationDay, jp_nationalFoundationDaySub)) {
				holidayList.add(jp_nationalFoundationDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NationalFoundationDay_Sub));
			}

			// The February birthday holiday is emitted only from 2020 on, and the December one
			// further down only up to 2018, so 2019 has neither.
			if( Year>=2020 ) {
				holidayList.add(jp_2020_tennouBirthDay);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_TennouBirthday));
				if (!isSameCalendarDate(jp_2020_tennouBirthDay, jp_2020_tennouBirthDaySub)) {
					holidayList.add(jp_2020_tennouBirthDaySub);
					OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_TennouBirthday_Sub));
				}
			}

			holidayList.add(jp_springEquinoxDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SpringEquinoxDay));
			if (!isSameCalendarDate(jp_springEquinoxDay, jp_springEquinoxDaySub)) {
				holidayList.add(jp_springEquinoxDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SpringEquinoxDay_Sub));
			}

			holidayList.add(jp_shouwaDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_ShouwaDay));
			if (!isSameCalendarDate(jp_shouwaDay, jp_shouwaDaySub) ) {
				holidayList.add(jp_shouwaDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_ShouwaDay_Sub));
			}
			// The 2019 one-off factories ignore Year, so these year checks are all that keeps
			// those dates out of other years' lists.
			if( Year==2019 ) {
				holidayList.add(jp_2019_Apr30Holiday);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NationalHoliday));
			}
			if( Year==2019 ) {
				holidayList.add(jp_2019_Sokui);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SokuiDay));
				holidayList.add(jp_2019_May02Holiday);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NationalHoliday));
			}
			// All three early-May days are added before any of their substitutes, so this stretch
			// is not in date order.
			holidayList.add(jp_kenpouKinenDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_KenpouKinenDay));
			holidayList.add(jp_midoriDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_MidoriDay));
			holidayList.add(jp_kodomoDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_KodomoDay));
			// When 3 May is a Sunday the substitute lands on 6 May, because 4 and 5 May are
			// holidays themselves in this list.
			if (!isSameCalendarDate(jp_kenpouKinenDay, jp_kenpouKinenDaySub)) {
				holidayList.add(jp_kenpouKinenDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_KenpouKinenDay_Sub));
			}
			// A Sunday 4 May also yields 6 May, since the 5 May holiday already follows it.
			if (!isSameCalendarDate(jp_midoriDay, jp_midoriDaySub)) {
				holidayList.add(jp_midoriDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_MidoriDay_Sub));
			}
			if (!isSameCalendarDate(jp_kodomoDay, jp_kodomoDaySub)) {
				holidayList.add(jp_kodomoDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_KodomoDay_Sub));
			}
			// In 2020 and 2021 both Sea Day and Sports Day fall in July (23 and 24 July 2020, 22
			// and 23 July 2021), so Sports Day is emitted here rather than in its usual October
			// slot further down.
			holidayList.add(jp_seaDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SeaDay));
			if ( Year==2020 || Year==2021 ) {
				holidayList.add(jp_HealthSportsDay);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SportsDay));
			}
			// Mountain Day is emitted only from 2016; earlier years get no August entry.
			if (Year>=2016) {
				holidayList.add(jp_mountainDay);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_MountainDay));
				if (!isSameCalendarDate(jp_mountainDay, jp_mountainDay_Sub)) {
					holidayList.add(jp_mountainDay_Sub);
					OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_MountainDay_Sub));
				}
			}
			holidayList.add(jp_respectForAgeDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_RespectForAgeDay));

			// Built from a fresh Calendar instead of a copy, taking only year, month and day.
			// Setting the day one past Respect for Age Day leans on the lenient Calendar, but that
			// day is at most the 21st, so the result stays in September.
			Calendar dayAfterRespectForAge = Calendar.getInstance();
			dayAfterRespectForAge.set(Calendar.YEAR, jp_respectForAgeDay.get(Calendar.YEAR));
			dayAfterRespectForAge.set(Calendar.MONTH, jp_respectForAgeDay.get(Calendar.MONTH));
			dayAfterRespectForAge.set(Calendar.DAY_OF_MONTH, jp_respectForAgeDay.get(Calendar.DAY_OF_MONTH)+1);

			holidayList.add(jp_autumnEquinoxDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_AutumnEquinoxDay));
			if (!isSameCalendarDate(jp_autumnEquinoxDay, jp_autumnEquinoxDaySub)) {
				holidayList.add(jp_autumnEquinoxDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_AutumnEquinoxDay_Sub));
			}

			// Mirrors the step above, one day before the autumn equinox.
			Calendar dayBeforeAutumnEquinox = Calendar.getInstance();
			dayBeforeAutumnEquinox.set(Calendar.YEAR, jp_autumnEquinoxDay.get(Calendar.YEAR));
			dayBeforeAutumnEquinox.set(Calendar.MONTH, jp_autumnEquinoxDay.get(Calendar.MONTH));
			dayBeforeAutumnEquinox.set(Calendar.DAY_OF_MONTH, jp_autumnEquinoxDay.get(Calendar.DAY_OF_MONTH)-1);

			// A single day sandwiched between Respect for Age Day and the autumn equinox becomes a
			// holiday of its own. For 2026: 1 September is a Tuesday, so Respect for Age Day is 21
			// September, and the formula puts the equinox on 23 September. The day after and the
			// day before are then both 22 September, a Tuesday, so it is added. The Sunday test
			// keeps a Sunday out.
			if (isSameCalendarDate(dayAfterRespectForAge, dayBeforeAutumnEquinox) && dayBeforeAutumnEquinox.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY) {
				holidayList.add(dayBeforeAutumnEquinox);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_NationalHoliday));
			}

			// Outside 2020 and 2021 the Sports Day factory returns an October date, which is added
			// here. The label switches from the health-and-sports string to the sports string from
			// 2020 on.
			if( Year!=2020 && Year!=2021 ) {
				holidayList.add(jp_HealthSportsDay);
				OutHolidayNames.add((Year>=2020)?context.getString(R.string.txt_Holidays_Jp_SportsDay):context.getString(R.string.txt_Holidays_Jp_HealthSportsDay));
			}
			if( Year==2019 ) {
				holidayList.add(jp_2019_SokuiReiseiden);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_SokuiReuseidenNoGiDay));
			}
			holidayList.add(jp_cultureDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_CultureDay));
			if (!isSameCalendarDate(jp_cultureDay, jp_cultureDaySub)) {
				holidayList.add(jp_cultureDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_CultureDay_Sub));
			}
			holidayList.add(jp_laborThanksDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_LaborThanksDay));
			if (!isSameCalendarDate(jp_laborThanksDay, jp_laborThanksDaySub)) {
				holidayList.add(jp_laborThanksDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_LaborThanksDay_Sub));
			}
			// Year<=2018 matches the Year<2019 test in isHoliday, so both entry points agree on
			// the December birthday.
			if(Year<=2018) {
				holidayList.add(jp_tennouBirthDay);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_TennouBirthday));
				if (!isSameCalendarDate(jp_tennouBirthDay, jp_tennouBirthDaySub)) {
					holidayList.add(jp_tennouBirthDaySub);
					OutHolidayNames.add(context.getString(R.string.txt_Holidays_Jp_TennouBirthday_Sub));
				}
			}
		} else {
			// United States branch; every date is computed for Year, although a substitute can
			// fall in the neighbouring year.
			Calendar us_newYearsDay               = Us_NewYearsDay(Year);
			Calendar us_newYearsDaySub            = Us_NewYearsDaySubstitute(Year);
			Calendar us_martinLutherKingDay       = Us_MartinLutherKingDay(Year);
			Calendar us_presidentsDay             = Us_PresidentsDay(Year);
			Calendar us_memorialDay               = Us_MemorialDay(Year);
			Calendar us_juneteenthDay             = Us_JuneteenthDay(Year);
			Calendar us_juneteenthDaySub          = Us_JuneteenthDaySubstitute(Year);
			Calendar us_independenceDay           = Us_IndependenceDay(Year);
			Calendar us_independenceDaySubstitute = Us_IndependenceDaySubstitute(Year);
			Calendar us_laborDay                  = Us_LaborDay(Year);
			Calendar us_columbusDay               = Us_ColumbusDay(Year);
			Calendar us_veteransDay               = Us_VeteransDay(Year);
			Calendar us_veteransDaySubstitute     = Us_VeteransDaySubstitute(Year);
			Calendar us_thanksgivingDay           = Us_ThanksgivingDay(Year);
			Calendar us_christmasDay              = Us_ChristmasDay(Year);
			Calendar us_christmasDaySubstitute    = Us_ChristmasDaySubstitute(Year);

			holidayList.add(us_newYearsDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_NewYearsDay));
			// When 1 January is a Saturday the substitute is 31 December of the previous year, and
			// that date appears in this year's list. When 1 January is a Sunday, 2 January is
			// added.
			if (!isSameCalendarDate(us_newYearsDay, us_newYearsDaySub)) {
				holidayList.add(us_newYearsDaySub);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_NewYearsDay_Sub));
			}

			// Monday-based holidays have no substitute factory; only the fixed-date holidays are
			// compared with an observed date.
			holidayList.add(us_martinLutherKingDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_MartinLutherKingDay));

			holidayList.add(us_presidentsDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_PresidentsDay));

			holidayList.add(us_memorialDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_MemorialDay));

			// Juneteenth appears only from 2021, along with its observed day.
			if(Year>=2021) {
				holidayList.add(us_juneteenthDay);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_JuneteenthDay));
				if (!isSameCalendarDate(us_juneteenthDay, us_juneteenthDaySub)) {
					holidayList.add(us_juneteenthDaySub);
					OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_JuneteenthDay_Sub));
				}
			}

			holidayList.add(us_independenceDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_IndependenceDay));
			if (!isSameCalendarDate(us_independenceDay, us_independenceDaySubstitute)) {
				holidayList.add(us_independenceDaySubstitute);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_IndependenceDay_Sub));
			}

			holidayList.add(us_laborDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_LaborDay));

			holidayList.add(us_columbusDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_ColumbusDay));

			holidayList.add(us_veteransDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_VeteransDay));
			if (!isSameCalendarDate(us_veteransDay, us_veteransDaySubstitute)) {
				holidayList.add(us_veteransDaySubstitute);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_VeteransDay_Sub));
			}

			holidayList.add(us_thanksgivingDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_ThanksgivingDay));

			holidayList.add(us_christmasDay);
			OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_Christmas));
			if (!isSameCalendarDate(us_christmasDay, us_christmasDaySubstitute)) {
				holidayList.add(us_christmasDaySubstitute);
				OutHolidayNames.add(context.getString(R.string.txt_Holidays_Us_Christmas_Sub));
			}
		}

		return holidayList;
	}

	/**
	 * Converts Calendar's 0-based MONTH to the 1-based month the overload expects. Only the year,
	 * month and day of cal are read.
	 */
	public static boolean isHoliday(Context context, int Region, Calendar cal) {
		return isHoliday(context, Region, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Compares the date only against holidays that can fall in the given 1-based Month, so it
	 * never builds the full list. Each match sets result and breaks out of the switch, skipping
	 * the remaining checks. A date that no rule matched is then looked up among the user-defined
	 * holidays in preferences.
	 */
	public static boolean isHoliday(Context context, int Region, int Year, int Month, int Day) {
		// keyday is lenient: an out-of-range Day such as 32 with Month 1 normalizes to 1 February,
		// yet the switch still tests only January holidays because it uses the raw Month.
		Calendar keyday = Calendar.getInstance();
		keyday.set(Calendar.YEAR, Year);
		keyday.set(Calendar.MONTH, Month-1);
		keyday.set(Calendar.DAY_OF_MONTH, Day);

		boolean result = false;

		// Month is 1-based here
		if (Region == 0) {
			// A month without a case (June for Japan) leaves result false and goes straight to the
			// preferences check.
			switch (Month) {
				case 1:
					// 1/1
					if (isSameCalendarDate(keyday, Jp_NewYearsDay(Year))) {
						result = true;
						break;
					}
					// 1/1の振替休日
					if (isSameCalendarDate(keyday, Jp_NewYearsDaySubstitute(Year))) {
						result = true;
						break;
					}
					// 成人の日
					if (isSameCalendarDate(keyday, Jp_ComingOfAgeDay(Year))) {
						result = true;
					}
					break;
				case 2:
					// 建国記念の日
					if (isSameCalendarDate(keyday, Jp_NationalFoundationDay(Year))) {
						result = true;
						break;
					}
					// 建国記念の日の振替休日
					if (isSameCalendarDate(keyday, Jp_NationalFoundationDaySubstitute(Year))) {
						result = true;
						break;
					}
					// Same year boundary as HolidayList: the February birthday counts only from
					// 2020.
					if( Year>=2020 ) {
						// 天皇誕生日
						if (isSameCalendarDate(keyday, Jp_2020_TennouBirthDay(Year))) {
							result = true;
							break;
						}
						// 天皇誕生日の振替休日
						if (isSameCalendarDate(keyday, Jp_2020_TennouBirthDaySubstitute(Year))) {
							result = true;
							break;
						}
					}
					break;
				case 3:
					// 春分の日
					if (isSameCalendarDate(keyday, Jp_SpringEquinoxDay(Year))) {
						result = true;
						break;
					}
					// 春分の日の振替休日
					if (isSameCalendarDate(keyday, Jp_SpringEquinoxDaySubstitute(Year))) {
						result = true;
					}
					break;
				case 4:
					// 昭和の日
					if (isSameCalendarDate(keyday, Jp_ShouwaDay(Year))) {
						result = true;
						break;
					}
					// 昭和の日の振替休日
					if (isSameCalendarDate(keyday, Jp_ShouwaDaySubstitute(Year))) {
						result = true;
						break;
					}
					// The 30 April one-off is tested only in 2019, since its factory ignores the
					// year.
					if (Year==2019) {
						// 国民の休日
						if (isSameCalendarDate(keyday, Jp_2019_Apr_30_Holiday())) {
							result = true;
						}
					}
					break;
				case 5:
					// The fixed 2019 dates of 1 and 2 May are checked first; other May days of
					// that year still reach the regular checks below.
					if( Year==2019 ) {
						if (isSameCalendarDate(keyday, Jp_2019_SokuiDay())) {
							result = true;
							break;
						}
						if (isSameCalendarDate(keyday, Jp_2019_May_02_Holiday())) {
							result = true;
							break;
						}
					}
					// 憲法記念日
					if (isSameCalendarDate(keyday, Jp_KenpouKinenDay(Year))) {
						result = true;
						break;
					}
					// 憲法記念日の振替休日
					if (isSameCalendarDate(keyday, Jp_KenpouKinenDaySubstitute(Year))) {
						result = true;
						break;
					}
					// 緑の日
					if (isSameCalendarDate(keyday, Jp_MidoriDay(Year))) {
						result = true;
						break;
					}
					// 緑の日の振替休日
					if (isSameCalendarDate(keyday, Jp_MidoriDaySubstitute(Year))) {
						result = true;
						break;
					}
					// こどもの日
					if (isSameCalendarDate(keyday, Jp_KodomoDay(Year))) {
						result = true;
						break;
					}
					// こどもの日の振替休日
					if (isSameCalendarDate(keyday, Jp_KodomoDaySubstitute(Year))) {
						result = true;
					}
					break;
				case 7:
					 // 海の日
					 if (isSameCalendarDate(keyday, Jp_SeaDay(Year))) {
						result = true;
						break;
					}
					 // 7月のスポーツの日
					 if( Year==2020 || Year==2021 ) {
						 if (isSameCalendarDate(keyday, Jp_HealthSportsDay(Year))) {
							 result = true;
						 }
					 }
					break;
				case 8:
					// 山の日
					if (Year>=2016) {
						if (isSameCalendarDate(keyday, Jp_MountainDay(Year))) {
							result = true;
							break;
						}
						// 山の日の振替休日
						if (isSameCalendarDate(keyday, Jp_MountainDaySubstitute(Year))) {
							result = true;
						}
					}
					break;
				case 9:
					// 敬老の日
					Calendar respectForAge = Jp_RespectForAgeDay(Year);
					if (isSameCalendarDate(keyday, respectForAge)) {
						result = true;
						break;
					}
					// 秋分の日
					Calendar autumnEquinox = Jp_AutumnEquinoxDay(Year);
					if (isSameCalendarDate(keyday, autumnEquinox)) {
						result = true;
						break;
					}
					// 国民の休日
					respectForAge.add(Calendar.DATE, 1);
					autumnEquinox.add(Calendar.DATE, -1);
					if (isSameCalendarDate(keyday, respectForAge) && isSameCalendarDate(keyday, autumnEquinox)) {
						result = true;
						break;
					}
					// 秋分の日の振替休日
					if (isSameCalendarDate(keyday, Jp_AutumnEquinoxDaySubstitute(Year))) {
						result = true;
					}
					break;
				case 10:
					// 2020 is skipped because that year's Sports Day is in July. For 2021 the
					// factory also returns a July date, so the October comparison simply cannot
					// match.
					if( Year!=2020 ) {
						// 秋のスポーツの日
						if (isSameCalendarDate(keyday, Jp_HealthSportsDay(Year))) {
							result = true;
							break;
						}
					}
					if( Year==2019 ) {
						// 即位礼正殿の儀の日
						if (isSameCalendarDate(keyday, Jp_2019_SokuiReiseidenNoGiDay())) {
							result = true;
						}
					}
					break;
				case 11:
					// 文化の日
					if (isSameCalendarDate(keyday, Jp_CultureDay(Year))) {
						result = true;
						break;
					}
					// 文化の日の振替休日
					if (isSameCalendarDate(keyday, Jp_CultureDaySubstitute(Year))) {
						result = true;
						break;
					}
					// 勤労感謝の日
					if (isSameCalendarDate(keyday, Jp_LaborThanksDay(Year))) {
						result = true;
						break;
					}
					// 勤労感謝の日の振替休日
					if (isSameCalendarDate(keyday, Jp_LaborThanksDaySubstitute(Year))) {
						result = true;
					}
					break;
				case 12:
					// Year<2019 matches the Year<=2018 test in HolidayList.
					if(Year<2019) {
						// 天皇誕生日
						if (isSameCalendarDate(keyday, Jp_TennouBirthDay(Year))) {
							result = true;
							break;
						}
						// 天皇誕生日の振替休日
						if (isSameCalendarDate(keyday, Jp_TennouBirthDaySubstitute(Year))) {
							result = true;
						}
					}
					break;
			}
		} else {
			// United States months without a case (3, 4 and 8) leave result false and go to the
			// preferences check.
			switch (Month) {
				case 1:
					// A Saturday New Year's Day makes the substitute 31 December of the prior
					// year, which never equals a January keyday; the December case handles that
					// date instead.
					if (isSameCalendarDate(keyday, Us_NewYearsDay(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_NewYearsDaySubstitute(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_MartinLutherKingDay(Year))) { result = true; }
					break;
				case 2:
					if (isSameCalendarDate(keyday, Us_PresidentsDay(Year))) { result = true; break; }
					break;
				case 5:
					if (isSameCalendarDate(keyday, Us_MemorialDay(Year))) { result = true; break; }
					break;
				case 7:
					if (isSameCalendarDate(keyday, Us_IndependenceDay(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_IndependenceDaySubstitute(Year))) { result = true; }
					break;
				case 6:
					if(Year>=2021) {
						if (isSameCalendarDate(keyday, Us_JuneteenthDay(Year))) { result = true; break; }
						if (isSameCalendarDate(keyday, Us_JuneteenthDaySubstitute(Year))) { result = true; }
					}
					break;
				case 9:
					if (isSameCalendarDate(keyday, Us_LaborDay(Year))) { result = true; break; }
					break;
				case 10:
					if (isSameCalendarDate(keyday, Us_ColumbusDay(Year))) { result = true; break; }
					break;
				case 11:
					if (isSameCalendarDate(keyday, Us_VeteransDay(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_VeteransDaySubstitute(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_ThanksgivingDay(Year))) { result = true; }
					break;
				case 12:
					if (isSameCalendarDate(keyday, Us_ChristmasDay(Year))) { result = true; break; }
					if (isSameCalendarDate(keyday, Us_ChristmasDaySubstitute(Year))) { result = true; break; }
					// next year's New Year's Day on a Saturday is observed on 31 Dec
					if (isSameCalendarDate(keyday, Us_NewYearsDaySubstitute(Year + 1))) { result = true; }
					break;
			}
		}

		// Preferences are read only when no rule matched, so a date that is a regular holiday
		// needs no preferences lookup.
		if (!result) {
			// check for additional holidays
			SharedPreferences pref = context.getSharedPreferences("VoiceWeather_Pref", Context.MODE_PRIVATE);

			// Ten slots, indexes 0 to 9. A slot counts only when its set flag is true, and its
			// year, month and day default to -1 when absent. The stored month is compared directly
			// with the 1-based Month argument, and the first matching slot ends the loop.
			for (int index=0; index<10; index++) {
				boolean flag = pref.getBoolean(
						"Pref_additionalholidays_set_"+Integer.toString(index),
						false);
				if (flag) {
					int checkYear  = pref.getInt(
							"Pref_additionalholidays_year_"+Integer.toString(index),
							-1);
					int checkMonth = pref.getInt(
							"Pref_additionalholidays_month_"+Integer.toString(index),
							-1);
					int checkDay   = pref.getInt(
							"Pref_additionalholidays_day_"+Integer.toString(index),
							-1);

					if (Year==checkYear && Month==checkMonth && Day==checkDay) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Compares only day of month, month and year, ignoring time of day, which lets Calendars built
	 * at different moments by getInstance match. Reading the fields with get also completes any
	 * pending lenient normalization, so a day set to 31 September compares as 1 October. Both
	 * arguments must be non-null.
	 */
	public static boolean isSameCalendarDate(Calendar cal1, Calendar cal2) {
		return  (cal1.get(Calendar.DAY_OF_MONTH)==cal2.get(Calendar.DAY_OF_MONTH) &&
				 cal1.get(Calendar.MONTH)       ==cal2.get(Calendar.MONTH) &&
			     cal1.get(Calendar.YEAR)        ==cal2.get(Calendar.YEAR));
	}

	/**
	 * Each factory starts from Calendar.getInstance, so the result carries the default time zone
	 * and the current time of day; only year, month and day are set.
	 */
	public static Calendar Us_NewYearsDay(int Year) { // 1 Jan
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}

	/**
	 * A Sunday moves to Monday 2 January, and a Saturday moves to Friday 31 December of the
	 * previous year. Any other weekday returns the date unchanged, which callers detect with
	 * isSameCalendarDate.
	 */
	public static Calendar Us_NewYearsDaySubstitute(int Year) { // 1 Jan
		Calendar cal = Us_NewYearsDay(Year);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:   // day after
			cal.add(Calendar.DATE, 1);
			break;
		case Calendar.SATURDAY: // the Friday before
			cal.add(Calendar.DATE, -1);
			break;
		}
		return cal;
	}

	/**
	 * Finds the third Monday from the weekday of 1 January. For a Tuesday the first Monday is the
	 * 7th, so the third is the 21st; a Sunday gives 2, 9 and 16. The default branch is Saturday,
	 * whose third Monday is the 17th.
	 */
	public static Calendar Us_MartinLutherKingDay(int Year) { // Third Monday in January
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 16); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 15); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 21); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 20); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 19); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 18); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 17); break;
		}
		return cal;
	}

	/**
	 * Same weekday table as the January third Monday, applied to February; the latest possible
	 * result is the 21st, so February's length never matters.
	 */
	public static Calendar Us_PresidentsDay(int Year) { // Third Monday in February
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 16); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 15); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 21); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 20); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 19); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 18); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 17); break;
		}
		return cal;
	}

	/**
	 * Works backwards from 31 May by that day's weekday. A Monday keeps the 31st, and a Sunday 31
	 * May steps back six days to 25 May.
	 */
	public static Calendar Us_MemorialDay(int Year) { // Last Monday in May
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 31);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 25); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 31); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 30); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 29); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 28); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 27); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 26); break;
		}
		return cal;
	}

	/**
	 * Base date only; both callers include it from 2021 on.
	 */
	public static Calendar Us_JuneteenthDay(int Year) { // 19 Jun
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JUNE);
		cal.set(Calendar.DAY_OF_MONTH, 19);
		return cal;
	}

	/**
	 * Same rule as the other fixed-date United States holidays: Saturday moves to Friday and
	 * Sunday to Monday. 19 June never crosses a month edge.
	 */
	public static Calendar Us_JuneteenthDaySubstitute(int Year) { // 19 Jun
		Calendar cal = Us_JuneteenthDay(Year);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:   // day after
			cal.add(Calendar.DATE, 1);
			break;
		case Calendar.SATURDAY: // the Friday before
			cal.add(Calendar.DATE, -1);
			break;
		}
		return cal;
	}

	public static Calendar Us_IndependenceDay(int Year) { // 4 Jul
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JULY);
		cal.set(Calendar.DAY_OF_MONTH, 4);
		return cal;
	}

	/**
	 * A Saturday 4 July is observed on 3 July, and a Sunday one on 5 July.
	 */
	public static Calendar Us_IndependenceDaySubstitute(int Year) { // 4 Jul
		Calendar cal = Us_IndependenceDay(Year);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:   // day after
			cal.add(Calendar.DATE, 1);
			break;
		case Calendar.SATURDAY: // the Friday before
			cal.add(Calendar.DATE, -1);
			break;
		}
		return cal;
	}

	/**
	 * First Monday of September from the weekday of 1 September. Monday keeps the 1st, Tuesday
	 * gives the 7th, and the default Saturday gives the 3rd.
	 */
	public static Calendar Us_LaborDay(int Year) { // 1st Monday in September
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 2); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 1); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 7); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 6); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 5); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 4); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 3); break;
		}
		return cal;
	}

	/**
	 * Second Monday of October is the first Monday plus seven days, so 1 October on a Tuesday
	 * gives 14 October.
	 */
	public static Calendar Us_ColumbusDay(int Year) { // 2nd Monday in October
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.OCTOBER);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 9); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 8); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 14); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 13); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 12); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 11); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 10); break;
		}
		return cal;
	}

	public static Calendar Us_VeteransDay(int Year) { // 11 Nov
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.NOVEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 11);
		return cal;
	}

	/**
	 * A Saturday 11 November gives 10 November; a Sunday gives 12 November.
	 */
	public static Calendar Us_VeteransDaySubstitute(int Year) { // 11 Nov
		Calendar cal = Us_VeteransDay(Year);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:   // day after
			cal.add(Calendar.DATE, 1);
			break;
		case Calendar.SATURDAY: // the Friday before
			cal.add(Calendar.DATE, -1);
			break;
		}
		return cal;
	}

	/**
	 * Fourth Thursday from the weekday of 1 November. A Thursday gives 1, 8, 15 and 22. A Friday
	 * pushes the first Thursday to the 7th, so the fourth is the 28th.
	 */
	public static Calendar Us_ThanksgivingDay(int Year) { // 4th Thursday in November
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.NOVEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 26); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 25); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 24); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 23); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 22); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 28); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 27); break;
		}
		return cal;
	}

	public static Calendar Us_ChristmasDay(int Year) { // 25 Dec
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 25);
		return cal;
	}

	/**
	 * A Saturday Christmas is observed on 24 December and a Sunday one on 26 December, so the
	 * result always stays in December.
	 */
	public static Calendar Us_ChristmasDaySubstitute(int Year) { // 25 Dec
		Calendar cal = Us_ChristmasDay(Year);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:   // day after
			cal.add(Calendar.DATE, 1);
			break;
		case Calendar.SATURDAY: // the Friday before
			cal.add(Calendar.DATE, -1);
			break;
		}
		return cal;
	}
	
	public static Calendar Jp_NewYearsDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal;
	}

	/**
	 * Japanese substitutes move only a Sunday holiday to the following day; a Saturday stays put,
	 * unlike the United States rule.
	 */
	public static Calendar Jp_NewYearsDaySubstitute(int Year) {
		Calendar cal = Jp_NewYearsDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Second Monday of January by the same weekday table as the October Monday holidays. 1 January
	 * on a Sunday gives Mondays 2 and 9, so the result is the 9th.
	 */
	public static Calendar Jp_ComingOfAgeDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 9); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 8); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 14); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 13); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 12); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 11); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 10); break;
		}
		
		return cal;
	}

	public static Calendar Jp_NationalFoundationDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH, 11);
		return cal;
	}

	public static Calendar Jp_NationalFoundationDaySubstitute(int Year) {
		Calendar cal = Jp_NationalFoundationDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Estimates the March equinox with a drift of 0.242194 days per year since 1980, minus one day
	 * per four elapsed years; the whole part is the day of month. For 2024 there are 44 elapsed
	 * years: 20.8431 + 10.6565 - 11 = 20.4996, so 20 March. Years after 2099 use the constant
	 * 21.851.
	 */
	public static Calendar Jp_SpringEquinoxDay(int Year) {
		double eqday;

		if (Year<=2099) {
			// The arithmetic runs in float and is widened to double only on assignment; the (int)
			// cast on the quotient truncates toward zero.
			eqday = 20.8431f + (0.242194f * ((float)Year-1980f)) - (int)(((float)Year-1980f)/4f);
		} else {
			eqday = 21.851f + (0.242194f * ((float)Year-1980f)) - (int)(((float)Year-1980f)/4f);
        }

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.MARCH);
		// The (int) cast drops the fraction, keeping the whole day.
		cal.set(Calendar.DAY_OF_MONTH, (int)eqday);

		return cal;
	}

	public static Calendar Jp_SpringEquinoxDaySubstitute(int Year) {
		Calendar cal = Jp_SpringEquinoxDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	public static Calendar Jp_ShouwaDay(int Year) { // 4/29
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.APRIL);
		cal.set(Calendar.DAY_OF_MONTH, 29);
		return cal;
	}

	public static Calendar Jp_ShouwaDaySubstitute(int Year) { // 4/29
		Calendar cal = Jp_ShouwaDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	public static Calendar Jp_KenpouKinenDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 3);

		return cal;
	}

	/**
	 * When 3 May is a Sunday the day is set straight to 6 May instead of adding one, because 4 and
	 * 5 May are holidays already.
	 */
	public static Calendar Jp_KenpouKinenDaySubstitute(int Year) {
		Calendar cal = Jp_KenpouKinenDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.set(Calendar.DAY_OF_MONTH, 6);
		return cal;
	}

	public static Calendar Jp_MidoriDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 4);
		
		return cal;
	}

	/**
	 * A Sunday 4 May likewise jumps to 6 May, past the 5 May holiday.
	 */
	public static Calendar Jp_MidoriDaySubstitute(int Year) {
		Calendar cal = Jp_MidoriDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.set(Calendar.DAY_OF_MONTH, 6);
		return cal;
	}

	public static Calendar Jp_KodomoDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 5);

		return cal;
	}

	public static Calendar Jp_KodomoDaySubstitute(int Year) {
		Calendar cal = Jp_KodomoDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Third Monday of July by the shared weekday table, except the fixed dates 23 July for 2020
	 * and 22 July for 2021.
	 */
	public static Calendar Jp_SeaDay(int Year) {
		Calendar cal = Calendar.getInstance();
		if( Year==2020 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.JULY);
			cal.set(Calendar.DAY_OF_MONTH, 23);
		} else if( Year==2021 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.JULY);
			cal.set(Calendar.DAY_OF_MONTH, 22);
		} else {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.JULY);
			cal.set(Calendar.DAY_OF_MONTH, 1);

			switch  (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 16); break;
			case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 15); break;
			case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 21); break;
			case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 20); break;
			case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 19); break;
			case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 18); break;
			default: cal.set(Calendar.DAY_OF_MONTH, 17); break;
			}
		}
		return cal;
	}

	/**
	 * 11 August, except 10 August in 2020 and 8 August in 2021; the from-2016 limit is applied by
	 * the callers.
	 */
	public static Calendar Jp_MountainDay(int Year) {
		Calendar cal = Calendar.getInstance();
		if( Year==2020 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.AUGUST);
			cal.set(Calendar.DAY_OF_MONTH, 10);
		} else if( Year==2021 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.AUGUST);
			cal.set(Calendar.DAY_OF_MONTH, 8);
		} else {	
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.AUGUST);
			cal.set(Calendar.DAY_OF_MONTH, 11);
		}
		return cal;
	}

	/**
	 * A Sunday moves to Monday. For 2021 the fixed 8 August is a Sunday, which gives 9 August.
	 */
	public static Calendar Jp_MountainDaySubstitute(int Year) {
		Calendar cal = Jp_MountainDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Third Monday of September, by the same weekday table as the other third-Monday holidays.
	 */
	public static Calendar Jp_RespectForAgeDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		switch  (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 16); break;
		case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 15); break;
		case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 21); break;
		case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 20); break;
		case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 19); break;
		case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 18); break;
		default: cal.set(Calendar.DAY_OF_MONTH, 17); break;
		}
		
		return cal;
	}

	/**
	 * Same drift formula as the spring equinox, with constant 23.2488 (24.2488 after 2099), read
	 * as a September day. For 2024: 23.2488 + 10.6565 - 11 = 22.9053, so 22 September.
	 */
	public static Calendar Jp_AutumnEquinoxDay(int Year) {
		double eqday;
		
		if (Year<=2099) {
			eqday = 23.2488f + (0.242194f * ((float)Year-1980f)) - (int)(((float)Year-1980f)/4f);
		} else {
			eqday = 24.2488f + (0.242194f * ((float)Year-1980f)) - (int)(((float)Year-1980f)/4f);
        }

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
		cal.set(Calendar.DAY_OF_MONTH, (int)eqday);

		return cal;
	}

	public static Calendar Jp_AutumnEquinoxDaySubstitute(int Year) {
		Calendar cal = Jp_AutumnEquinoxDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * Second Monday of October, except the fixed July dates 24 July 2020 and 23 July 2021. Callers
	 * choose the July or October slot using the same two years.
	 */
	public static Calendar Jp_HealthSportsDay(int Year) {
		Calendar cal = Calendar.getInstance();
		if( Year==2020 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.JULY);
			cal.set(Calendar.DAY_OF_MONTH, 24);
		} else if( Year==2021 ) {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.JULY);
			cal.set(Calendar.DAY_OF_MONTH, 23);
		} else {
			cal.set(Calendar.YEAR, Year);
			cal.set(Calendar.MONTH, Calendar.OCTOBER);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			switch  (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY: cal.set(Calendar.DAY_OF_MONTH, 9); break;
			case Calendar.MONDAY: cal.set(Calendar.DAY_OF_MONTH, 8); break;
			case Calendar.TUESDAY: cal.set(Calendar.DAY_OF_MONTH, 14); break;
			case Calendar.WEDNESDAY: cal.set(Calendar.DAY_OF_MONTH, 13); break;
			case Calendar.THURSDAY: cal.set(Calendar.DAY_OF_MONTH, 12); break;
			case Calendar.FRIDAY: cal.set(Calendar.DAY_OF_MONTH, 11); break;
			default: cal.set(Calendar.DAY_OF_MONTH, 10); break;
			}
		}

		return cal;
	}

	public static Calendar Jp_CultureDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.NOVEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 3);

		return cal;
	}

	public static Calendar Jp_CultureDaySubstitute(int Year) {
		Calendar cal = Jp_CultureDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	public static Calendar Jp_LaborThanksDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.NOVEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 23);
		
		return cal;
	}

	public static Calendar Jp_LaborThanksDaySubstitute(int Year) {
		Calendar cal = Jp_LaborThanksDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * 23 December for any year passed; callers emit it only for years up to 2018.
	 */
	public static Calendar Jp_TennouBirthDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 23);

		return cal;
	}

	public static Calendar Jp_TennouBirthDaySubstitute(int Year) {
		Calendar cal = Jp_TennouBirthDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * 23 February for any year passed; callers apply the from-2020 limit.
	 */
	public static Calendar Jp_2020_TennouBirthDay(int Year) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Year);
		cal.set(Calendar.MONTH, Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH, 23);

		return cal;
	}

	public static Calendar Jp_2020_TennouBirthDaySubstitute(int Year) {
		Calendar cal = Jp_2020_TennouBirthDay(Year);
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			cal.add(Calendar.DATE, 1);
		return cal;
	}

	/**
	 * The 2019 one-offs take no year and always build a 2019 date, so they can match only 2019
	 * keydays; callers also guard them with Year==2019.
	 */
	public static Calendar Jp_2019_SokuiDay() { // 5/1
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2019);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 1);

		return cal;
	}

	public static Calendar Jp_2019_SokuiReiseidenNoGiDay() { // 10/22
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2019);
		cal.set(Calendar.MONTH, Calendar.OCTOBER);
		cal.set(Calendar.DAY_OF_MONTH, 22);

		return cal;
	}

	public static Calendar Jp_2019_Apr_30_Holiday() { // 4/30
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2019);
		cal.set(Calendar.MONTH, Calendar.APRIL);
		cal.set(Calendar.DAY_OF_MONTH, 30);

		return cal;
	}

	public static Calendar Jp_2019_May_02_Holiday() { // 5/2
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2019);
		cal.set(Calendar.MONTH, Calendar.MAY);
		cal.set(Calendar.DAY_OF_MONTH, 2);

		return cal;
	}
}
