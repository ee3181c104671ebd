package spry.qlc.dao;

/**
 * Unchecked wrapper for the SQL and I/O errors of the DAOs.
 */
public class DaoException extends RuntimeException {
    /**
     * Lets DAO methods, which declare no checked exceptions, pass SQL and I/O errors on.
     */
    public DaoException(Throwable cause) {
        super(cause);
    }
}
