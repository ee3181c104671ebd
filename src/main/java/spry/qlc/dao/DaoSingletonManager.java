package spry.qlc.dao;

/**
 * Hands out the one DAO of each kind that the program uses.
 */
public interface DaoSingletonManager {
    /**
     * Each getter is meant to return the same instance on every call.
     */
    FileStoreDao getFileStoreDao();

    FileStoreFileDao getFileStoreFileDao();

    ProgramDao getProgramDao();

    GeneratedReportDao getGeneratedReportDao();
}
