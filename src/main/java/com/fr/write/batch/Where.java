package com.fr.write.batch;

import com.fr.cache.list.IntList;
import com.fr.data.core.db.DBConstants;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Fragment;
import com.fr.data.core.db.dml.Table;
import com.fr.general.GeneralUtils;
import com.fr.stable.StableUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量工作清除已有数据的条件。
 */
public class Where implements Fragment {
	/**
	 * 列名的列表.
	 */
	private List<String> columnNameList = new ArrayList<String>();
	/**
	 * 列类型的列表.
	 */
	private IntList columnTypeList = new IntList();
	/**
	 * 比较操作符的描述列表.
	 */
	private IntList compareTypeList = new IntList();
	/**
	 * 列值的列表.
	 */
	private List<Object> columnValueList = new ArrayList<Object>();

	/**
	 * "规则删除"元数据之间的关系：0,and,1,or
	 */
	private IntList relationTypeList = new IntList();

	/**
	 * 空值列的索引
	 */
	private ArrayList<Integer> ignoreList = new ArrayList<Integer>();

	/**
	 * 向where中添加比较项.
	 * 
	 * @param columnName
	 *            字段名
	 * @param columnValue
	 *            列值(默认为字符串类型)
	 */
	public void addColumn(String columnName, Object columnValue) {
		addColumn(columnName, Types.VARCHAR, 0, columnValue);
	}

	/**
	 * 向where中添加比较项.
	 * 
	 * @param columnName
	 *            字段名
	 * @param columnType
	 *            字段类型,sql.type中定义的值
	 * @param compareRule
	 *            比较规则,默认为&quot;=&quot;,对应DBConstants中相关常量/
	 * @param columnValue
	 *            列值 参与"="比较
	 * 
	 */
	public void addColumn(String columnName, int columnType, int compareRule, Object columnValue) {
		addColumn(columnName, columnType, compareRule, columnValue, 0);
	}

	/**
	 * Adds the column.
	 * 
	 * @param columnName
	 *            the column name
	 * @param columnType
	 *            the column type
	 * @param compareRule
	 *            the compare rule
	 * @param columnValue
	 *            the column value
	 * @param relationType
	 *            the relation type
	 */
	public void addColumn(String columnName, int columnType, int compareRule, Object columnValue, int relationType) {
		// A null column name is ignored. Relations are stored only between columns, so
		// relationTypeList always holds one fewer entry than columnNameList.
		if (columnName != null) {
			if (this.getColumnSize() > 0) {
				relationTypeList.add(relationType);
			}

			this.columnNameList.add(columnName);
			this.columnTypeList.add(columnType);
			this.compareTypeList.add(compareRule);
			this.columnValueList.add(columnValue);
		}
	}

	/**
	 * 当前where中的字段个数
	 * 
	 * @return 当前where中的字段个数
	 */
	public int getColumnSize() {
		return this.columnNameList == null ? 0 : columnNameList.size();
	}

	/**
	 * 判断当前where是否可用,如果返回false则不创建delete,当null用
	 * 
	 * @param where
	 *            删除条件
	 * @return 是否需要删除
	 */
	public static boolean validate(Where where) {
		return where != null && where.getColumnSize() > 0;
	}
	
	/**
	 * 判断当前where是否含有条件值，没有的话不能进行删除
	 * @param where
	 *            删除条件
	 * @return 是否可以删除
	 */
	public static boolean validateWithoutEmptyCondition(Where where){
		if(!validate(where)){
			return false;			
		}
		
		// columnValueList grows together with columnNameList, so once validate passes this list is
		// never empty.
		if(where.columnValueList.size()==0){
			return false;
		}
		return true;
	}

	/**
	 * Statement statemnt方式使用的SQL语句，参看{@link Fragment#toStatementSQLString(Dialect)}。
	 * 
	 * @param dialect
	 *            方言
	 * @return SQL语句
	 */
	@Override
	public String toStatementSQLString(Dialect dialect) {
		if (dialect == null) {
			dialect = DialectFactory.getDefaultDialect();
		}
		StringBuilder buf = new StringBuilder();
		int length = getColumnSize();
		if (length > 0) {
			buf.append(" WHERE ");

			for (int i = 0; i < length; i++) {
				//是否添加 and 或者 or 
				if (i != 0) {
					buf.append(relationTypeList.get(i - 1) == 0 ? " AND " : " OR ");
				}
				//添加字段
				buf.append(dialect.column2SQL4WhereSQL(columnNameList.get(i),columnTypeList.get(i)));
				
				//添加比较关系
				String[] opAndValue;
				int compareType = compareTypeList.get(i);
				// A null value with "=" becomes "is null" with no placeholder, and its index is
				// recorded in ignoreList so that applyColumnTypeValue skips binding it. This SQL
				// must therefore be built before values are applied. The list is only cleared by
				// clearAllColumn, so calling this twice records the index twice.
				if(DBUtils.isNULL(columnValueList.get(i), dialect) && compareType == 0){
					//如果是NULL,并且是相等,则特殊处理,挑选字段时，不包括这个字段
					ignoreList.add(i);
					opAndValue =  new String[] {" is ", "null"};
				}else{
					// like 类比较的通配符加在绑定的值上, 见applyColumnTypeValue
					opAndValue = new String[] {getNewOp(compareType), "?"};
				}
				buf.append(opAndValue[0]);
				//添加占位符
				buf.append(opAndValue[1]);
			}
		}
		return buf.toString();
	}

	/**
	 * 使用 {@code PreparedStatement} 方式调用 {@code toStatementSQLString}
	 * 返回的PrepareStatement的SQL 时，使用该方法应用值参数。 {@code index} 参数的值应当大于0。
	 * 
	 * @param dialect
	 *            方言。
	 * @param conn
	 *            数据库连接
	 * @param table
	 *            表
	 * @param stmt
	 *            Statement
	 * @param index
	 *            占位符应用列的索引值。
	 * @return 应用下一个列的索引值，
	 * @throws SQLException
	 *             设置参数时产生错误
	 */
	@Override
	public int applyColumnTypeValue(Dialect dialect, Connection conn, Table table, PreparedStatement stmt, int index)
			throws SQLException {
		if (stmt != null && index > 0) {
			int length = columnNameList.size();
			for (int i = 0; i < length; i++) {
				// Each skipped null shifts later bindings down by one. For index 1 with column 0
				// null, column 1 binds to 1 + 1 - 1 = 1.
				if(ignoreList.contains(i)){
					index--;
					continue;
				}
				int compareType = compareTypeList.get(i);
				Object value = compareType >= 6 && compareType <= 11
						? getNewValueString(compareType, GeneralUtils.objectToString(columnValueList.get(i))) : columnValueList.get(i);
				DBUtils.applyColumnTypeValue(dialect, conn, table, columnNameList.get(i), columnValueList.get(i), stmt,
						index + i, columnTypeList.get(i), value);
			}
			// The result ignores how many were skipped. With index 1, three columns and one null,
			// 4 is returned, though only parameters 1 and 2 were bound.
			return index + length;
		}
		return index;
	}

	/**
	 * 返回正常的SQL语句，参看{@link Fragment#toNormalSQLString(Dialect)} 。
	 * 
	 * @param dialect
	 *            方言
	 * @return SQL语句
	 */
	@Override
	public String toNormalSQLString(Dialect dialect) {
		if (dialect == null) {
			dialect = DialectFactory.getDefaultDialect();
		}
		int length = columnNameList.size();
		StringBuilder buf = new StringBuilder();
		if (length > 0) {
			buf.append(" WHERE ");
			boolean and = false;
			for (int i = 0; i < length; i++) {
				int type = columnTypeList.get(i);
				int frType = DBUtils.getColumnFRType(type);
				if (type == Types.NVARCHAR) { // NVARCHAR 按字符串处理
					frType = DBConstants.FR_STRING;
				}
				// Stream columns are left out of the literal SQL entirely. The remaining conditions
				// are still joined using the relation recorded before each kept column.
				if (frType == DBConstants.FR_STREAM) {
					continue;
				}
				String valueString = GeneralUtils.objectToString(columnValueList.get(i));
				if (and)  {
		            int relationType = 0;
		            if (relationTypeList.size() > i - 1) {         
		                relationType = relationTypeList.get(i - 1);
		            }
		            buf.append(relationType == 0 ? " AND " : " OR ");
		        }
				and = true;
				String[] opAndValue = getOPAndValueString(compareTypeList.get(i), valueString);
				String op = opAndValue[0];
				String value = opAndValue[1];
				buf.append(dialect.column2SQL(columnNameList.get(i)));
				buf.append(op);
				appendValueString(buf, value, frType);
			}
		}
		return buf.toString();
	}

	/**
	 * 字段值基本内容.
	 * 
	 * @param buf
	 *            存放SQL语句的StringBuilder
	 * @param valueString
	 *            字段值
	 * @param frType
	 *            类型
	 */
	private void appendValueString(StringBuilder buf, String valueString, int frType) {
		// String-typed values and any value that is not a number are quoted, their quotes doubled;
		// numbers are inserted as raw text.
		if (frType == DBConstants.FR_STRING || !StableUtils.isNumber(valueString)) {
			buf.append('\'');
			buf.append(valueString.replace("'", "''"));
			buf.append('\'');
		} else {
			buf.append(valueString);
		}
	}

	/**
	 * 清空所有字段
	 */
	public void clearAllColumn() {
		this.columnNameList.clear();
		this.columnTypeList.clear();
		this.compareTypeList.clear();
		this.columnValueList.clear();
		this.relationTypeList.clear();
		this.ignoreList.clear();
	}

	private static String[] getOPAndValueString(int compareType, String valueString) {
		String op = getNewOp(compareType);
		String value = getNewValueString(compareType, valueString);
		return new String[] { op, value };
	}

	// 6~11 为 like 类比较，按开头、结尾、包含补充通配符
	private static String getNewValueString(int compareType, String valueString) {
		switch (compareType) {
		case 6:
			return valueString + "%";
		case 7:
			return valueString + "%";
		case 8:
			return "%" + valueString;
		case 9:
			return "%" + valueString;
		case 10:
			return "%" + valueString + "%";
		case 11:
			return "%" + valueString + "%";
		default:
			return valueString;
		}
	}

	private static String getNewOp(int compareType) {
		switch (compareType) {
		case 0:
			return "=";
		case 1:
			return "!=";
		case 2:
			return ">";
		case 3:
			return ">=";
		case 4:
			return "<";
		case 5:
			return "<=";
		case 6:
			return " like ";
		case 7:
			return " not like ";
		case 8:
			return " like ";
		case 9:
			return " not like ";
		case 10:
			return " like ";
		case 11:
			return " not like ";
		default:
			return "=";
		}
	}

	@Override
	public String toString() {
		return this.toNormalSQLString(null);
	}

}
