package com.solvatro.iznote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.solvatro.iznote.entity.EUser;
import com.solvatro.iznote.provide.IZNoteProvide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	@Test
	public void visitorBeforeLoginAndTheUserAfter() {
		Context ctx = RuntimeEnvironment.getApplication();
		EUser visitor = CommonUtil.getUser(ctx);
		assertEquals("", visitor.getUserid());
		assertEquals("游客", visitor.getUsername());
		assertTrue(CommonUtil.currentIsVisitor(ctx));

		ContentValues cv = new ContentValues();
		cv.put("userid", "u1");
		cv.put("username", "张三");
		cv.put("password", "secret");
		ctx.getContentResolver().insert(IZNoteProvide.INSERT_USER_URI, cv);
		EUser user = CommonUtil.getUser(ctx);
		assertEquals("u1", user.getUserid());
		assertEquals("张三", user.getUsername());
		assertFalse(CommonUtil.currentIsVisitor(ctx));
	}
}
