/*
 * Describes one batch write job: a DML config plus either a connection name, which may be a
 * formula, or a directly supplied JDBC connection. doJob resolves the name through the calculator,
 * picks the supplied connection or the calculator's connection of that name, and executes the
 * config on it. Nothing here commits or closes that connection. readXML and writeXML persist the
 * name, label and config; readXML can also build an IntelliDMLConfig from a table name and its
 * Column children.
 */
package com.fr.write.batch;

import com.fr.data.AbstractSubmitTask;
import com.fr.data.core.db.dml.Table;
import com.fr.general.GeneralUtils;
import com.fr.general.xml.GeneralXMLTools;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.ClassNameParser;
import com.fr.stable.ColumnRow;
import com.fr.stable.FormulaProvider;
import com.fr.stable.bridge.StableFactory;
import com.fr.stable.xml.StableXMLUtils;
import com.fr.stable.xml.XMLObject;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.write.DBManipulation;
import com.fr.write.WriteException;
import com.fr.write.config.ColumnConfig;
import com.fr.write.config.DMLConfig;
import com.fr.write.config.DeleteConfig;
import com.fr.write.config.InsertConfig;
import com.fr.write.config.IntelliDMLConfig;
import com.fr.write.config.UpdateConfig;

import java.sql.Connection;

/**
 * 线程中执行数据库写入使用，指定提交的连接名称，通过set调节数据库名称可以支持类似AutoConnection的使用<br>
 * 也可直接指定连接<br>
 */
public class SubmitMain extends AbstractSubmitTask implements DBManipulation {
	// 数据库DML执行器的名称
	private String name;

	// 数据库连接名称,当前指定使用的数据库连接的名称,可传入参数或者公式
	private String dbName = null;

	// 用于执行数据库写入的配置信息
	private DMLConfig dmlConfig;

	// 直接指定数据库连接,不使用连接名
	private Connection connection = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDBName() {
		return dbName;
	}

	@Override
	public String getDBName(Calculator c) {
		// A name starting with = is evaluated as a formula by the calculator, and its result is
		// converted to a string. If evaluation throws, the raw text including the = is returned;
		// null and plain names come back unchanged.
		if (dbName != null && dbName.startsWith("=")) {
			try {
				// 如果数据库名称是公式,则解析计算出来
				FormulaProvider formula = (FormulaProvider) StableFactory.createXmlObject("Formula");
				formula.setContent(dbName);
				return GeneralUtils.objectToString(c.evalValue(formula));
			} catch (Exception e) {
				return dbName;
			}

		}
		return dbName;
	}

	@Override
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	public DMLConfig getDmlConfig() {
		return dmlConfig;
	}

	public void setDmlConfig(DMLConfig dmlConfig) {
		this.dmlConfig = dmlConfig;
	}

	/**
	 * 返回工作类型.
	 * 
	 * @return 工作类型
	 */
	@Override
	public String getJobType() {
		return "submitbatch";
	}

	@Override
	public void doJob(Calculator c) throws Exception {
		// A formula name is evaluated, as a standalone commit does.
		String dbName = getDBName(c);
		long startTime = System.currentTimeMillis();
		try {
			// A directly set connection takes precedence and is registered under the resolved
			// name, so the calculator hands it out during execution. Otherwise the connection is
			// looked up in the calculator by that name.
			Connection runConnection = connection;
			if (runConnection == null) {
				runConnection = c.getConnection(dbName);
			} else {
				c.putConnection(dbName, connection);
			}
			dmlConfig.execute(runConnection, c);
			FRLoggerFactory.getLogger().info("Batch submit using: " + (System.currentTimeMillis() - startTime) + " ms");
		} catch (Exception e) {
			// Every failure is rewrapped with the localized batch-submit error text, the resolved
			// name and the original message.
			throw new WriteException(InterProviderFactory.getProvider().getLocText("Performance-plugin_submitbatch_error") + ":" + dbName + "\n" + e.getMessage(), e);
		} finally {
			// Only a registration made here is removed, even on failure; a connection fetched from the
			// calculator stays there for the jobs after this one.
			if (connection != null) {
				c.removeConnection(dbName);
			}
		}
	}

	@Override
	public void doFinish(Calculator c) throws Exception {
	}

	// XML相关
	public void readXML(XMLableReader reader) {
		// Called once per node. Either a BatchDMLConfig tag or an Attributes tag carrying
		// tableName sets the config, and whichever comes later replaces the other.
		if (reader.isChildNode()) {
			String tagName = reader.getTagName();
			if ("BatchDMLConfig".equals(tagName)) {
				this.setDmlConfig(readDMLConfig(reader));
			} else if ("Attributes".equals(tagName)) {
				String dsName = null;
				// Only attributes that are present overwrite, so a missing dsName keeps any
				// earlier name.
				if ((dsName = reader.getAttrAsString("dsName", null)) != null) {
					this.setDBName(dsName);
				}
				String name = null;
				if ((name = reader.getAttrAsString("name", null)) != null) {
					this.setName(name);
				}
				String schemaName = reader.getAttrAsString("schemaName", null);
				String tableName = reader.getAttrAsString("tableName", null);
				// A tableName replaces the config with a fresh IntelliDMLConfig on that table;
				// schemaName may be null.
				if (tableName != null) {
					IntelliDMLConfig intelliDMLConfig = new IntelliDMLConfig();
					intelliDMLConfig.setTable(new Table(schemaName, tableName));
					this.setDmlConfig(intelliDMLConfig);
				}
			} else if ("Column".equals(tagName)) {
				String name = reader.getAttrAsString("name", null);
				boolean isKey = reader.getAttrAsBoolean("isKey", false);
				boolean skipUnmodified = reader.getAttrAsBoolean("skipUnmodified", false);
				final DMLConfig dmlConfig = this.getDmlConfig();
				// Columns are kept only while the current config is an IntelliDMLConfig. Column
				// tags read before it, or alongside any other config type, are dropped.
				if (dmlConfig instanceof IntelliDMLConfig) {
					dmlConfig.addColumnConfig(new ColumnConfig(name, readColumnValue(reader), isKey, skipUnmodified));
				}
			}
		}
	}

	public static DMLConfig readDMLConfig(XMLableReader reader) {
		final String className = reader.getAttrAsString("class", null);
		// Without a class attribute no config is built and the child content is not read.
		if (className == null) {
			return null;
		}
		DMLConfig dmlconfig = null;

		// The four known types are matched by class-name suffix, whatever their package. Any other
		// name is loaded reflectively through its no-argument constructor; a failure there is
		// logged and yields null.
		if (className.endsWith(".IntelliDMLConfig")) {
			dmlconfig = new IntelliDMLConfig();
		} else if (className.endsWith(".InsertConfig")) {
			dmlconfig = new InsertConfig();
		} else if (className.endsWith(".UpdateConfig")) {
			dmlconfig = new UpdateConfig();
		} else if (className.endsWith(".DeleteConfig")) {
			dmlconfig = new DeleteConfig();
		} else {
			try {
				dmlconfig = (DMLConfig) reader.getAttrAsClass(new ClassNameParser() {
					@Override
					public String parse(String name) {
						// The parser ignores its input and always supplies the class attribute
						// already read.
						return className;
					}
				}).newInstance();
			} catch (Exception e) {
				FRLoggerFactory.getLogger().error(e.getMessage(), e);
			}
		}

		if (dmlconfig != null) {
			reader.readXMLObject(dmlconfig);
		}
		return dmlconfig;
	}

	public static Object readColumnValue(XMLableReader reader) {
		// Keeps the last recognized child: a column/row pair whose missing coordinates default to
		// 0, a parameter, or a general object.
		XMLObject xo = new XMLObject("") {
			public void readXML(XMLableReader reader1) {
				if (reader1.isChildNode()) {
					String tagName = reader1.getTagName();
					if ("ColumnRow".endsWith(tagName)) {
						this.obj = ColumnRow.valueOf(reader1.getAttrAsInt("column", 0), reader1.getAttrAsInt("row", 0));
					} else if ("Parameter".equals(tagName)) {
						this.obj = StableXMLUtils.readParameter(reader1);
					} else if ("Object".equals(tagName) || "O".equals(tagName)) {
						this.obj = GeneralXMLTools.readObject(reader1);
					}
				}
			}
		};
		reader.readXMLObject(xo);
		return xo.getObject();
	}

	public void writeXML(XMLPrintWriter writer) {
		// 写属性
		writer.startTAG("Attributes").attr("dsName", dbName).attr("name", name).end();
		GeneralXMLTools.writeXMLable(writer, dmlConfig, "BatchDMLConfig");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
