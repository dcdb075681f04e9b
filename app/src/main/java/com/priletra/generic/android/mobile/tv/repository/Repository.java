/*
 * Holds, in static fields shared by the whole process, the session values, the signed-in account,
 * the loaded channel and VOD lists, the search results, a local-to-server clock offset and a few
 * flags that the screens read to fill their views. Other classes fill it through the setters, and
 * readers get the stored references back unchanged. clear() empties the content lists in place
 * along with the history and favourites collections in RepositoryK. With fair set it also ends the
 * session; otherwise it detaches the adapters of the activity's open fragments.
 */
package com.priletra.generic.android.mobile.tv.repository;

import androidx.fragment.app.Fragment;

import com.priletra.android.tools.Util;
import com.priletra.android.tools.base.Account;
import com.priletra.android.tools.base.Channel;
import com.priletra.android.tools.base.vod.SearchVod;
import com.priletra.android.tools.base.vod.VodCategory;
import com.priletra.generic.android.mobile.tv.MainActivity;
import com.priletra.generic.android.mobile.tv.home.HomeFragment;
import com.priletra.generic.android.mobile.tv.tv.TVFragment;
import com.priletra.generic.android.mobile.tv.vod.VodFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is designed to store data needed to populate the user interface.
 */
public class Repository {
	/**
	 * Set only by dataLoaded() and reset only by clear(true, ...), so a content-only clear keeps
	 * it true.
	 */
	private static boolean dataLoaded;

	private static String silkIdToken, silkIdType, saveUserKey, sessionId;
	private static String optCode;
	private static List<Channel> channels;
	private static List<VodCategory> aMediatekaList;
	private static List<VodCategory> videotekaList;
	private static List<VodCategory> recommendation;

	/**
	 * Stored exactly as given; this class neither computes nor applies the offset.
	 */
	private static long timeDiffBetwLocalToServer;
	private static Account account;

	/**
	 * Stays false until setPrivacyPolicyAvailable is called.
	 */
	private static boolean isPrivacyPolicyAvailable = false;
	/**
	 * Final, so every caller of getGridFragmentList shares and changes this one list; only
	 * clear(true, ...) empties it.
	 */
	private static final List<Fragment> gridFragmentList = new ArrayList<>();
	private static List<SearchVod> searchList;

	public static long getTimeDiffBetwLocalToServer() {
		return timeDiffBetwLocalToServer;
	}

	public static void setTimeDiffBetwLocalToServer(long timeDiffBetwLocalToServer) {
		Repository.timeDiffBetwLocalToServer = timeDiffBetwLocalToServer;
	}

	public static String getSilkIdToken() {
		return silkIdToken;
	}

	public static void setSilkIdToken(String silkIdToken) {
		Repository.silkIdToken = silkIdToken;
	}

	public static String getSilkIdType() {
		return silkIdType;
	}

	public static void setSilkIdType(String silkIdType) {
		Repository.silkIdType = silkIdType;
	}

	public static String getSaveUserKey() {
		return saveUserKey;
	}

	public static void setSaveUserKey(String saveUserKey) {
		Repository.saveUserKey = saveUserKey;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String sessionId) {
		Repository.sessionId = sessionId;
	}

	public static List<Channel> getChannels() {
		return channels;
	}

	public static void setChannels(List<Channel> channels) {
		Repository.channels = channels;
	}

	public static List<VodCategory> getaMediatekaList() {
		return aMediatekaList;
	}

	public static void setaMediatekaList(List<VodCategory> aMediatekaList) {
		Repository.aMediatekaList = aMediatekaList;
	}

	public static List<VodCategory> getVideotekaList() {
		return videotekaList;
	}

	public static void setVideotekaList(List<VodCategory> videotekaList) {
		Repository.videotekaList = videotekaList;
	}

	public static List<VodCategory> getRecommendation() {
		return recommendation;
	}

	public static void setRecommendation(List<VodCategory> recommendation) {
		Repository.recommendation = recommendation;
	}

	public static Boolean getPrivacyPolicyAvailable() {
		return isPrivacyPolicyAvailable;
	}

	public static void setPrivacyPolicyAvailable(Boolean privacyPolicyAvailable) {
		isPrivacyPolicyAvailable = privacyPolicyAvailable;
	}

	/**
	 * fair chooses a full reset (session, flags, grid fragments) over a content-only reset that
	 * keeps the session and detaches the adapters of the live fragments; activity is read only in
	 * the second case.
	 */
	public static void clear(boolean fair, MainActivity activity) {
		if (fair) {
			dataLoaded = false;
			Repository.sessionId = null;
			// An account that asked to stay logged in survives a full clear, so isLoggedIn() still
			// returns true while sessionId is null.
			if (account != null && !account.keepUserLoggedIn()) {
				account = null;
			}
		}

		// The lists are emptied rather than set to null, so any adapter holding the same list
		// reference sees it empty; the null checks cover lists that were never set.
		if (channels != null) channels.clear();
		if (aMediatekaList != null) aMediatekaList.clear();
		if (recommendation != null) recommendation.clear();
		if (videotekaList != null) videotekaList.clear();
		if (searchList != null) searchList.clear();

		RepositoryK.Companion.getHistory().clear();
		RepositoryK.Companion.getHistoryInfo().clear();
		RepositoryK.Companion.getFavorites().clear();
		RepositoryK.Companion.getFavoriteIds().clear();

		if (fair) {
			gridFragmentList.clear();
		} else {
			// If the activity has no fragment list, the method returns here and no adapter is
			// removed.
			List<Fragment> fragmentList = activity.getFragmentList();
			if (fragmentList == null) return;
			Util.log("FragmentList: " + fragmentList);
			for (Fragment fr : fragmentList) {
				if (fr instanceof HomeFragment) {
					((HomeFragment) fr).removeAdapter();
					Util.log("Clear homeAdapter");
				}
				// The TV screen also has its current channel cleared, so a rebuilt channel list
				// highlights nothing.
				if (fr instanceof TVFragment) {
					TVFragment tv = ((TVFragment) fr);
					tv.removeAdapter();
					tv.setCurrentChannel(null);
					Util.log("Clear TVAdapter");
				}
				if (fr instanceof VodFragment) {
					((VodFragment) fr).removeAdapter();
					Util.log("Clear VodAdapter");
				}
			}
		}
	}

	public static List<Fragment> getGridFragmentList() {
		return gridFragmentList;
	}

	public static List<SearchVod> getSearchList() {
		return searchList;
	}

	public static void setSearchList(List<SearchVod> searchList) {
		Repository.searchList = searchList;
	}

	public static Account getAccount() {
		return account;
	}

	public static void setAccount(Account account) {
		Repository.account = account;
	}

	/**
	 * Depends only on the account, not on sessionId.
	 */
	public static boolean isLoggedIn() {
		return account != null;
	}

	public static void dataLoaded() {
		dataLoaded = true;
	}

	public static boolean isDataLoaded() {
		return dataLoaded;
	}
}
