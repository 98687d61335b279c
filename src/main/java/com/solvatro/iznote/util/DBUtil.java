/*
 * Converts SQLite query results held in a Cursor into fastjson JSONObject and JSONArray values,
 * reflectively filled objects or ContentValues. It also turns objects and JSON back into
 * ContentValues for writes. The single-row JSON methods read only the cursor's current row and
 * never move it. The JSON array methods call them once per moveToNext and pass false, so only the
 * outer call closes the cursor. Field and column names are matched after lower-casing with
 * Constant.SYSTEM_LOCALE. toUpper turns an underscore name into camel case for the simple JSON and
 * template paths.
 */
package com.solvatro.iznote.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.peltevia.constant.Constant;
import org.peltevia.utils.Util;

// 数据库 -> JSON 或者 ContentValue 的转换, 并记录使用注意事项
public class DBUtil {

  /**
   * Only static helpers live here, so no instance is ever created.
   */
  private DBUtil() {
  }

  /**
   * 将Cursor直接转换为JSONArray,并关闭cursor
   * 
   * @param cursor 输入的Cursor对象
   * @return cursor中包含的所有Json情报
   */
  public static JSONArray cursor2JSONArray(Cursor cursor) {
    return cursor2JSONArray(cursor, true);
  }

  /**
   * 将Cursor直接转换为JSONArray
   * 
   * @param cursor 输入的Cursor对象
   * @param closeCursor 是否关闭cursor
   * @return cursor中包含的所有json情报
   */
  public static JSONArray cursor2JSONArray(Cursor cursor, boolean closeCursor) {
    JSONArray ja = new JSONArray();
    // Iteration starts from wherever the cursor already is. A fresh cursor, positioned before the
    // first row, yields every row; one that has already been moved yields only the remaining rows.
    while (cursor.moveToNext()) {
      // Passing false keeps the per-row call from closing the cursor in the middle of the loop;
      // closing is left to the check after it.
      ja.add(cursor2JSONObject(cursor, false));
    }
    if (closeCursor && cursor != null) {
      cursor.close();
    }
    return ja;
  }

  /**
   * 将Cursor直接转换为JSONObject，意味着cursor中只能有一条记录，将会关闭cursor
   * 
   * @param cursor 输入的Cursor对象，只能有一条记录
   * @return cursor中包含的数据
   */
  public static JSONObject cursor2JSONObject(Cursor cursor) {
    return cursor2JSONObject(cursor, true);
  }

  /**
   * 将Cursor直接转换为JSONObject，意味着cursor中只能有一条记录
   * 
   * @param cursor 输入的Cursor对象,只能有一条记录
   * @param closeCursor 是否关闭cursor
   * @return cursor中包含的数据
   */
  public static JSONObject cursor2JSONObject(Cursor cursor, boolean closeCursor) {
    // This reads the row the cursor is currently on without moving it, so the caller must position
    // the cursor first, for example with moveToFirst.
    JSONObject jo = new JSONObject();
    String[] colNames = cursor.getColumnNames();
    for (String name : colNames) {
      int index = cursor.getColumnIndex(name);
      int type = cursor.getType(index);
      Object o = null;
      switch (type) {
      // NULL falls through to getString, so o stays null for a SQL NULL and the key is still added
      // with a null value.
      case Cursor.FIELD_TYPE_NULL:
      case Cursor.FIELD_TYPE_STRING:
        o = cursor.getString(index);
        break;
      case Cursor.FIELD_TYPE_BLOB:
        o = cursor.getBlob(index);
        break;
      // REAL columns are read with getFloat, so a stored double is narrowed to float precision
      // before it reaches the JSON.
      case Cursor.FIELD_TYPE_FLOAT:
        o = cursor.getFloat(index);
        break;
      // Every INTEGER column becomes a boxed Long, whatever width the schema declares.
      case Cursor.FIELD_TYPE_INTEGER:
        o = cursor.getLong(index);
        break;
      }
      // The column name is the key, so when a join yields a name twice, the later put overwrites
      // the earlier one.
      jo.put(name, o);
    }
    if (closeCursor && cursor != null) {
      cursor.close();
    }
    return jo;
  }

  /**
   * 将Cursor直接转换为对象List<T>的值,该对象必须有空构造器. <b>注意:</b> 如果该对象为静态嵌套内部类,则必须用public
   * static关键字
   * 
   * @param cls 要创建的对象转换成的类型
   * @param cursor 输入的cursor对象
   * @return Cursor转换成的的List<T>对象，如果Cursor为null或者count为0,则返回一个空的数据
   */
  public static <T> List<T> cursor2List(Class<T> cls, Cursor cursor) {
    return cursor2List(cls, cursor, true);
  }

  /**
   * 将Cursor直接转换为对象List<T>的值,该对象必须有空构造器.
   * 
   * @param cls 要创建的对象转换成的类型
   * @param cursor 输入的cursor对象
   * @param closeCursor 是否在些方法内关闭cursor
   * @return Cursor转换成的的List<T>对象，如果Cursor为null或者count为0,则返回一个空的数据
   */
  public static <T> List<T> cursor2List(Class<T> cls, Cursor cursor, boolean closeCursor) {
    List<T> result = new ArrayList<T>();
    // A null or empty cursor returns an empty list at once, and the cursor is not closed here even
    // when closeCursor is true.
    if (cursor == null || cursor.getCount() == 0) {
      return result;
    }
    // Create a list with more flexsibility
    List<String> lowerColNames = new ArrayList<String>();
    // convert the array to list
    String[] colNames = cursor.getColumnNames();
    for (int i = 0; i < colNames.length; i++) {
      lowerColNames.add(colNames[i].toLowerCase(Constant.SYSTEM_LOCALE));
    }
    // get the intersection fields of the object and cursor.
    Field[] fields = cls.getDeclaredFields();
    List<Field> intersectFiled = new ArrayList<Field>();
    // Only fields declared directly on cls are considered; inherited fields are not. Matching
    // ignores case but not underscores: field noteId matches column NOTEID or noteid, but not
    // note_id.
    for (int i = 0; i < fields.length; i++) {
      String name = fields[i].getName();
      String lowerName = name.toLowerCase(Constant.SYSTEM_LOCALE);
      if (lowerColNames.contains(lowerName)) {
        intersectFiled.add(fields[i]);
      }
    }

    while (cursor.moveToNext()) {
      // create the object
      T obj = null;
      try {
        // This needs a no-arg constructor that newInstance can call. If it fails, the cursor is
        // closed and null is returned instead of a list, and any rows already built are dropped.
        obj = cls.newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        Util.closeQuitely(cursor);
        return null;
      }
      for (Field field : intersectFiled) {
        // make sure we have permission to access the field.
        field.setAccessible(true);
        // get the index of map in cursor.
        int index = cursor.getColumnIndex(field.getName().toLowerCase(
            Constant.SYSTEM_LOCALE));
        // get the type of record in the cursor.
        int type = cursor.getType(index);
        switch (type) {
        case Cursor.FIELD_TYPE_NULL:
          try {
            field.set(obj, null);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          try {
            // setFloat can store into primitive float or double fields. Any other field type
            // throws, the error is printed, and the field keeps the value its constructor gave it.
            field.setFloat(obj, cursor.getFloat(index));
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case Cursor.FIELD_TYPE_INTEGER:
          try {
            // INTEGER columns are routed by field type. long or Long fields get getLong and String
            // fields get the text form, so 42 becomes "42". Everything else gets getInt's boxed
            // Integer, which Field.set can only store into int, Integer or wider primitive fields.
            Class<?> t = field.getType();
            if (t == long.class || t == Long.class) {
              field.set(obj, cursor.getLong(index));
            } else if (t == String.class) {
              field.set(obj, cursor.getString(index));
            } else {
              field.set(obj, cursor.getInt(index));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case Cursor.FIELD_TYPE_STRING:
          try {
            field.set(obj, cursor.getString(index));
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

        case Cursor.FIELD_TYPE_BLOB:
          try {
            // BLOB values are only storable into a byte[] field; other field types end up in the
            // catch.
            field.set(obj, cursor.getBlob(index));
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        }
      }
      // Every row adds an object, even when no field matched a column.
      result.add(obj);
    }
    if (closeCursor && cursor != null) {
      cursor.close();
    }
    return result;
  }

  /**
   * 将一个POJO对象转化成一个ContentValues，要求规范为字段名必须与列名一致(忽略大小写),并且不处理final字段
   * 
   * @param obj 需要被转化的对象，如果对象的字段包含transient修饰的Field,则该字段不参与转换
   * @return ContentValues包含POJO对象所有字段的情报
   */
  public static ContentValues obj2ContentValue(Object obj) {
    return obj2ContentValue(obj, null);
  }

  /**
   * 将一个POJO对象转化成一个ContentValues,忽略字段包含transient修饰的Field
   * 
   * @param obj 需要被转化的对象
   * @param filter filter 不参与转换的字段，如果对象的字段包含transient修饰的Field,则该字段不参与转换
   * @return ContetValues包含POJO对象所有字段的情报
   */
  public static ContentValues obj2ContentValue(Object obj, List<String> filter) {
    ContentValues cv = new ContentValues();
    Field[] fields = obj.getClass().getDeclaredFields();
    List<String> lowerFilter = new ArrayList<String>();
    // Filter names are lower-cased once so the later check ignores case: a filter entry "NoteId"
    // skips a field named noteid as well as noteId.
    if (filter != null && filter.size() > 0) {
      for (String s : filter) {
        lowerFilter.add(s.toLowerCase(Constant.SYSTEM_LOCALE));
      }
    }
    for (Field f : fields) {
      f.setAccessible(true);
      // get name
      String key = f.getName();

      int modifier = f.getModifiers();
      // Final, volatile and transient fields are skipped. Static fields are not excluded by this
      // test, so non-final statics are written as well.
      if (needIgnore(modifier)) {
        continue;
      }
      if (lowerFilter.contains(key.toLowerCase(Constant.SYSTEM_LOCALE))) {
        continue;
      }
      // get value
      try {
        Object value = f.get(obj);
        // A non-null value is stored as its String.valueOf text, so int 3 becomes "3" and true
        // becomes "true". null is kept as a null entry. The key keeps the field's original case.
        cv.put(key, value == null ? null : String.valueOf(value));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return cv;
  }

  /**
   * @param modifier 字段的修饰符
   * @return 是否需要忽略
   */
  private static boolean needIgnore(int modifier) {
    // Native can never apply to a field, so in practice only final, volatile and transient decide
    // the result.
    return Modifier.isFinal(modifier) || Modifier.isNative(modifier)
        || Modifier.isVolatile(modifier) || Modifier.isTransient(modifier);
  }

  /**
   * 转换一个JSON到ContentValues,这里请务必注意,JSON中所有的值 将会被转换为字符串,无论类型，如果不想让某些字段被
   * 如此转换,可以使用json2ContentValue.
   * 
   * @param jo 原始JSON对象
   * @return 转换后的ContentValues
   */
  public static ContentValues json2ContentValues(JSONObject jo) {
    ContentValues cv = new ContentValues();
    Set<Map.Entry<String, Object>> entry = jo.entrySet();
    for (Map.Entry<String, Object> kv : entry) {
      // String.valueOf turns a null JSON value into the text "null" rather than a SQL NULL. Number
      // 5 becomes "5", and a nested object becomes its JSON text.
      cv.put(kv.getKey(), String.valueOf(kv.getValue()));
    }
    return cv;
  }

  /**
   * 从一个JSON中生成一个ContentValues,这里请务必注意，ContentValues将不会处理类型..
   * 
   * @param jo 原始JSON
   * @param fields 提取对象的字段名称
   * @return 提取后的ContentValues
   */
  public static ContentValues json2ContentValues(JSONObject jo, String... fields) {
    ContentValues cv = new ContentValues();
    if (fields != null) {
      for (String f : fields) {
        // getString yields null for a key missing from jo, so that column is put as NULL. This
        // differs from the overload without field names, which writes "null" text.
        cv.put(f, jo.getString(f));
      }
    }
    return cv;
  }

  /**
   * 将一个JSON对象转换成ContentValue对象
   * 
   * @param template 模板类，其实例各字段的值作为列名
   * @param ignoreFields 额外指定过滤的字段
   */
  public static ContentValues json2ContentValue(JSONObject jo, Class<?> template,
      String... ignoreFields) {
    ContentValues cv = new ContentValues();
    Object obj = null;
    try {
      // The template is instantiated only so its field values can be read as column names. If that
      // fails, an empty ContentValues is returned.
      obj = template.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
      return cv;
    }
    Field[] fields = template.getDeclaredFields();
    List<String> ignoreList = null;
    if (ignoreFields != null) {
      ignoreList = Arrays.asList(ignoreFields);
    }
    for (int i = 0; i < fields.length; i++) {
      try {
        // Each declared field's value, not its name, becomes the column key. A field that get
        // cannot read lands in the catch and is left out, and a null field value gives the key
        // "null".
        String key = String.valueOf(fields[i].get(obj));
        // ignoreFields are compared with the column key exactly, including case.
        if (ignoreList != null && ignoreList.contains(key)) {
          continue;
        } else {
          // 将Json中的下划线分隔转换成驼峰式
          cv.put(key, String.valueOf(jo.get(toUpper(key))));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return cv;
  }

  /**
   * 需要处理Cursor获取的原始数据，可以通过该接口实现
   */
  public static interface Callback {
    /**
     * 对每个Cursor请求结束的值做一个处理
     * 
     * @param text Cursor请求到的原始数据
     * @return 处理的结果数据,
     */
    public <T> T filter(T text);
  }

  /**
   * 将Cursor直接转换为JSONObject，意味着cursor中只能有一条记录
   * 
   * @param cursor 输入的Cursor对象,只能有一条记录
   * @param closeCursor 是否关闭cursor
   * @return cursor中包含的数据
   */
  public static JSONObject cursor2FilterdJSONObject(Cursor cursor, Callback keyFilter,
      Callback valueFilter, boolean closeCursor) {
    JSONObject jo = new JSONObject();
    String[] colNames = cursor.getColumnNames();
    for (String name : colNames) {
      String key = null;
      if (keyFilter == null) {
        key = name;
      } else {
        // The key filter renames only the JSON key; the column is still looked up by its original
        // name just below.
        key = keyFilter.<String> filter(name);
      }
      int index = cursor.getColumnIndex(name);
      int type = cursor.getType(index);
      // BLOB columns become Base64 text without line breaks. Every other type, numbers included,
      // comes back as getString text, so 3 becomes "3".
      String value = type == Cursor.FIELD_TYPE_BLOB
          ? Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP) : cursor.getString(index);
      if (valueFilter != null) {
        value = valueFilter.filter(value);
      }
      // Both a real null and the literal text "null" become the empty string, so no key in the
      // result ever holds null.
      if (value == null || "null".equals(value)) {
        value = "";
      }
      jo.put(key, value);
    }
    if (closeCursor && cursor != null) {
      cursor.close();
    }
    return jo;
  }

  /**
   * 将Cursor转换为ContentValues
   * 
   * @param closeCursor 是否关闭cursor
   * @param ignoreFields 在转换的时候忽略指定的字段,所有字符用字符串传递
   */
  public static ContentValues cursor2ContentValues(Cursor cursor, boolean closeCursor,
      String... ignoreFields) {
    ContentValues cv = new ContentValues();
    String[] colNames = cursor.getColumnNames();
    List<String> ignoreList = null;
    if (ignoreFields != null) {
      ignoreList = Arrays.asList(ignoreFields);
    }
    for (String name : colNames) {
      // Ignored names must match column names exactly, including case.
      if (ignoreList != null && ignoreList.contains(name)) {
        continue;
      } else if (cursor.getType(cursor.getColumnIndex(name)) == Cursor.FIELD_TYPE_BLOB) {
        // BLOBs keep their bytes. Every other type, numbers included, is stored as getString text,
        // and a NULL column is stored as null.
        cv.put(name, cursor.getBlob(cursor.getColumnIndex(name)));
      } else {
        cv.put(name, cursor.getString(cursor.getColumnIndex(name)));
      }
    }
    if (closeCursor) {
      cursor.close();
    }
    return cv;
  }

  /**
   * 将Cursor直接转换为JSONArray,名字中的下划线转换成驼峰式
   * 
   * @param cursor 输入的Cursor对象
   * @param closeCursor 是否关闭cursor
   * @return cursor中包含的所有json情报
   */
  public static JSONArray simpleCursor2JSONArray(Cursor cursor, boolean closeCursor) {
    JSONArray ja = new JSONArray();
    while (cursor.moveToNext()) {
      // Passing false keeps each row call from closing the cursor before the loop finishes.
      ja.add(simpleCursor2JSONObject(cursor, false));
    }
    if (closeCursor && cursor != null) {
      cursor.close();
    }
    return ja;
  }

  /**
   * 将Cursor转换成JSONObject，将关键词由下划线分隔的数据名转换成驼峰式
   */
  public static JSONObject simpleCursor2JSONObject(Cursor cursor, boolean closeCursor) {
    // Only keys are transformed, for example create_time becomes createTime. Values go through the
    // string and empty-for-null handling of cursor2FilterdJSONObject.
    return cursor2FilterdJSONObject(cursor, new Callback() {
      @Override
      public <T> T filter(T t) {
        // The cast is unchecked, but here T is always String because keyFilter is only invoked
        // with a column name.
        return (T) toUpper(String.valueOf(t));
      }
    }, null, closeCursor);
  }

  /**
   * 将下划线分隔的名称转换成驼峰式，只处理第一个下划线后的字符
   */
  private static final String toUpper(String text) {
    // Example: user_id has its underscore at index 4, so ch is "i" and "_i" becomes "I", giving
    // userId. A name without an underscore is returned unchanged.
    int index = text.indexOf("_");
    if (index != -1) {
      String ch = null;
      int nextIndex = index + 1;
      try {
        // If the underscore is the last character, charAt throws, and ch falls back to "_" itself.
        // The text is then searched for "__", so abc_ stays abc_.
        ch = String.valueOf(text.charAt(nextIndex));
      } catch (Exception e) {
        e.printStackTrace();
        ch = String.valueOf(text.charAt(index));
      }
      // replace changes every occurrence of "_" + ch, not only the first: a_b_b becomes aBB, while
      // a_b_c becomes aB_c.
      text = text.replace("_" + ch, String.valueOf(ch).toUpperCase(Constant.SYSTEM_LOCALE));
    }
    return text;
  }
}
