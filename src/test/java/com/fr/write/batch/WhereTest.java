/*
 * Tests Where, which builds a WHERE clause from addColumn(name, SQL type, operator code, value,
 * optional connector). It renders the clause in two forms: placeholder SQL that
 * applyColumnTypeValue then binds, and inline literal SQL. In these cases operator 0 gives "=", 2
 * gives ">" and 6 to 11 give like forms. Connector 1 gives OR before a term and 0 gives AND.
 */
package com.fr.write.batch;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.write.DbTestSupport;
import org.junit.Test;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class WhereTest extends DbTestSupport {

    @Test
    public void statementSqlJoinsAsAddedAndNullBecomesIsNull() throws Exception {
        Where where = new Where();
        where.addColumn("a", Types.VARCHAR, 0, "x");
        where.addColumn("b", Types.INTEGER, 2, 1, 1);
        where.addColumn("c", Types.VARCHAR, 6, "y", 0);
        // Terms keep the order they were added in and are joined by their own connector, so b's 1
        // gives OR and c's 0 gives AND; the null dialect quotes names with double quotes.
        assertEquals(" WHERE \"a\"=? OR \"b\">? AND \"c\" like ?", where.toStatementSQLString(null));

        // the null takes no placeholder, so b and c bind at 1 and 2
        exec("CREATE TABLE t (a VARCHAR(5), b INT, c VARCHAR(5))",
                "INSERT INTO t VALUES (NULL,2,'y'),(NULL,2,'z'),(NULL,3,'y'),('x',2,'y')");
        where = new Where();
        where.addColumn("a", null);
        where.addColumn("b", Types.INTEGER, 0, 2);
        where.addColumn("c", "y");
        assertEquals(" WHERE \"a\" is null AND \"b\"=? AND \"c\"=?", where.toStatementSQLString(null));
        assertEquals(Arrays.asList("null,2,y"), select("*", where));
    }

    @Test
    public void likeOperatorsAddPercentSignsToBoundValue() throws Exception {
        exec("CREATE TABLE t (name VARCHAR(9))", "INSERT INTO t VALUES ('apple'),('snap'),('grape'),('cat')");
        // With "ap", codes 6 to 11 give starts-with, not starts-with, ends-with, not ends-with,
        // contains and not contains; for example, 8 matches only snap and 11 matches only cat.
        String[][] expected = {{"apple"}, {"cat", "grape", "snap"}, {"snap"}, {"apple", "cat", "grape"},
                {"apple", "grape", "snap"}, {"cat"}};
        for (int type = 6; type <= 11; type++) {
            Where where = new Where();
            where.addColumn("name", Types.VARCHAR, type, "ap");
            assertEquals("type " + type, Arrays.asList(expected[type - 6]), select("name", where));
        }
    }

    @Test
    public void normalSqlQuotesTextAndLeavesOutStreams() {
        Where where = new Where();
        where.addColumn("id", Types.INTEGER, 0, 1);
        where.addColumn("pic", Types.BLOB, 0, new byte[]{1}, 0);
        where.addColumn("name", Types.VARCHAR, 0, "O'Brien", 0);
        where.addColumn("id", Types.INTEGER, 0, "1 OR 1=1", 1);
        where.addColumn("name", Types.VARCHAR, 10, "b", 1);
        // The BLOB term leaves no trace, the quote in O'Brien is doubled, and text on the INTEGER
        // column is quoted, so "1 OR 1=1" stays one literal.
        assertEquals(" WHERE \"id\"=1 AND \"name\"='O''Brien' OR \"id\"='1 OR 1=1' OR \"name\" like '%b%'",
                where.toNormalSQLString(null));
    }

    private List<String> select(String columns, Where where) throws Exception {
        // The database's dialect sets the real quoting, and binding starts at index 1 in the order
        // the placeholders appear.
        Dialect dialect = DialectFactory.getDialect(conn);
        String sql = "SELECT " + columns + " FROM t" + where.toStatementSQLString(dialect) + " ORDER BY 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            where.applyColumnTypeValue(dialect, conn, null, ps, 1);
            return rows(ps.executeQuery());
        }
    }
}
