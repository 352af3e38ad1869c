package org.apache.commons.dbutils.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;

/**
 * <p>
 * <code>ResultSetHandler</code> implementation that converts the first
 * <code>ResultSet</code> row into a JavaBean.  This implementation
 * delegates the bean property setting logic to a
 * <code>RowProcessor</code> instance.
 * </p>
 * <p>
 * This class is thread safe.
 * </p>
 *
 * @see ResultSetHandler
 */
public class BeanHandler<T> implements ResultSetHandler<T> {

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
     * Creates a new instance of BeanHandler using the default
     * RowProcessor for bean conversion.
     *
     * @param type The Class that objects returned from {@link #handle(java.sql.ResultSet)}
     * are created from.
     */
    public BeanHandler(Class<? extends T> type) {
        // Uses the shared default processor from ArrayHandler, so every handler built this way
        // converts rows the same way.
        this(type, ArrayHandler.ROW_PROCESSOR);
    }

    /**
     * Creates a new instance of BeanHandler.
     *
     * @param type The Class that objects returned from {@link #handle(java.sql.ResultSet)}
     * are created from.
     * @param convert The RowProcessor implementation to use when
     * converting rows into beans.
     */
    public BeanHandler(Class<? extends T> type, RowProcessor convert) {
        // Both fields are final and set once, so a handler can be shared across threads as far as
        // the processor allows.
        this.type = type;
        this.convert = convert;
    }

    /**
     * Convert the first row of the <code>ResultSet</code> into a bean
     * with the <code>Class</code> given in the constructor.
     * @param rs <code>ResultSet</code> to process.
     *
     * @return An initialized JavaBean or <code>null</code> if there were no
     * rows in the <code>ResultSet</code>.
     *
     * @throws SQLException if a database access error occurs
     * @see org.apache.commons.dbutils.ResultSetHandler#handle(java.sql.ResultSet)
     */
    @Override
    public T handle(ResultSet rs) throws SQLException {

        // Advances the cursor exactly once and converts only that row. Any further rows stay
        // unread, and an empty cursor gives null rather than an exception.
        return rs.next() ? this.convert.toBean(rs, this.type) : null;
    }

}
