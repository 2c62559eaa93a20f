/*
 * Checks PushAPI settings and the history store against fresh databases under Robolectric. Before
 * each test the static PushDbManager fields are cleared by reflection so every test builds its
 * databases anew, and external storage is reported as mounted. The tests cover settings read back
 * through a new AppInfoStore, a table added by an IDbParam, and history rows saved, listed for
 * another local id and deleted. PushFlowTest and HttpApiTest call newProcess for the same reset.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.pelnelor.sdk.push.storage.store.AppInfoStore;
import com.pelnelor.sdk.push.storage.store.HistoryStore;
import com.pelnelor.sdk.push.storage.table.app.AppInfoTable;
import com.pelnelor.sdk.push.store.db.DbConfig;
import com.pelnelor.tina.message.types.RouteInfoPacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushApiTest {

	final Context context = RuntimeEnvironment.getApplication();

	/** a table class an app adds through IDbParam (here over the same app_info table) */
	public static class NoteTable extends AppInfoTable {
	}

	/** the databases are per process: each test starts with none */
	@Before
	public void newProcess() throws Exception {
		// The fields are static, so without setting pushDb, sdkDb and dbParams to null, stored
		// state would carry over from one test to the next.
		for (String name : new String[] { "pushDb", "sdkDb", "dbParams" }) {
			Field field = PushDbManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// The tests run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void settingsPersistThroughANewStore() {
		PushAPI.setTags(context, new String[] { "news", "sport" });
		PushAPI.setTuid(context, "user-7");
		PushAPI.registerReceiver(context, PushFlowTest.Receiver.class);

		// Each value is read back through a store created after the call, so it comes from the
		// database and not from memory.
		assertArrayEquals(new String[] { "news", "sport" }, PushAPI.getTags(context));
		assertEquals("user-7", PushAPI.getTuid(context));
		assertEquals(PushFlowTest.Receiver.class.getName(), new AppInfoStore(context).loadAppInfo().getReceiverName());

		// Unregistering clears only the receiver name; the tuid set earlier remains.
		PushAPI.unRegisterReceiver(context);
		assertNull(new AppInfoStore(context).loadAppInfo().getReceiverName());
		assertEquals("user-7", new AppInfoStore(context).loadAppInfo().getTuid());
	}

	@Test
	public void anIDbParamAddsItsTable() {
		PushAPI.init(context, Collections.singletonList(new IDbParam() {
			@Override
			public void configSdkTable(DbConfig config) {
			}

			@Override
			public void configAppTable(DbConfig config) throws IllegalAccessException, InstantiationException {
				// NoteTable maps to the same app_info table as AppInfoTable, so the row written by
				// setTuid is the one the query over NoteTable counts.
				config.addTable(NoteTable.class);
			}
		}));
		PushAPI.setTuid(context, "t");
		Cursor cursor = PushDbManager.getPushDb(context).query(NoteTable.class, null, null, null, null);
		assertEquals(1, cursor.getCount());
		cursor.close();
	}

	@Test
	public void historyRowsAreSavedListedForAnotherLocalIdAndDeleted() {
		HistoryStore history = new HistoryStore(context);
		history.saveHistory(1, "aa", new byte[] { 1, 2 }, 77L);
		history.saveHistory(2, "bb", new byte[] { 3 }, 78L);

		// Asking for rows other than local id 2 returns only the row for local id 1, as a
		// RouteInfoPacket carrying its guid bytes and origin.
		ArrayList pending = history.queryOtherHistory(2);
		assertEquals(1, pending.size());
		RouteInfoPacket packet = (RouteInfoPacket) pending.get(0);
		assertEquals(1, packet.localId);
		assertArrayEquals(new byte[] { 1, 2 }, packet.msgGuid);
		assertEquals(77L, packet.origin);

		history.deleteHistory(1);
		// With no row left the query returns null, not an empty list.
		assertNull(history.queryOtherHistory(2));
	}
}
