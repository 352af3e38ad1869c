package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

/**
 * <p>
 * <code>ResultSetHandler</code> implementation that converts a
 * <code>ResultSet</code> into a <code>List</code> of beans.  This
 * implementation delegates the bean property setting logic to a
 * <code>RowProcessor</code>.
 * </p>
 * <p>
 * This class is thread safe.
 * </p>
 *
 * @see BeanHandler
 */
public class BeanListHandler<T> implements ResultSetHandler<List<T>> {

    /**
     * The Class of beans produced by this handler.
     */
    private final Class<? extends T> type;

    /**
     * The RowProcessor implementation to use when converting rows
     * into beans.
     */
    private final RowProcessor convert;

    /**
     * Creates a new instance of BeanListHandler using the default
     * RowProcessor for bean conversion.
     * 
     * @param type The Class that objects returned from
     * {@link #handle(java.sql.ResultSet)} are created from.
     */
    public BeanListHandler(Class<? extends T> type) {
        // Uses the same shared default processor as BeanHandler, so single-row and list results
        // map columns identically.
        this(type, ArrayHandler.ROW_PROCESSOR);
    }

    /**
     * Creates a new instance of BeanListHandler.
     * 
     * @param type The Class that objects returned from
     * {@link #handle(java.sql.ResultSet)} are created from.
     * @param convert The RowProcessor implementation to use when
     * converting rows into beans.
     */
    public BeanListHandler(Class<? extends T> type, RowProcessor convert) {
        // Both fields are final and set once, so a handler can be shared across threads as far as
        // the processor allows.
        this.type = type;
        this.convert = convert;
    }

    /**
     * Convert the <code>ResultSet</code> rows into a <code>List</code> of
     * beans.
     *
     * @param rs <code>ResultSet</code> to process.
     * @return A <code>List</code> of beans.
     * @throws SQLException if a database access error occurs
     * @see org.apache.commons.dbutils.ResultSetHandler#handle(java.sql.ResultSet)
     */
    @Override
    public List<T> handle(ResultSet rs) throws SQLException {
        // The processor does all cursor movement. Rows already consumed before this call are not
        // revisited, and the result for no rows is whatever the processor returns.
        return this.convert.toBeanList(rs, this.type);
    }

}
