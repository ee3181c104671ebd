/*
 * Implements DaoSingletonManager by building one instance of each DAO with the manager and
 * returning that same instance from its getter, so all callers of one manager share them.
 */
package spry.qlc.dao;

/**
 * The SQL DAOs, made once against the current database connection.
 */
public class SqlDaoManager implements DaoSingletonManager {
    /**
     * Final fields set at construction need no locking in the getters.
     */
    private final FileStoreDao fileStoreDao=new FileStoreDao();
    private final FileStoreFileDao fileStoreFileDao=new FileStoreFileDao();
    private final ProgramDao programDao=new ProgramDao();
    private final GeneratedReportDao generatedReportDao=new GeneratedReportDao();

    @Override
    public FileStoreDao getFileStoreDao() {
        return fileStoreDao;
    }

    @Override
    public FileStoreFileDao getFileStoreFileDao() {
        return fileStoreFileDao;
    }

    @Override
    public ProgramDao getProgramDao() {
        return programDao;
    }

    @Override
    public GeneratedReportDao getGeneratedReportDao() {
        return generatedReportDao;
    }
}
