package de.minerel.erp.service.configuration;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.H2SqlAstTranslator;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.sql.ast.SqlAstTranslator;
import org.hibernate.sql.ast.SqlAstTranslatorFactory;
import org.hibernate.sql.ast.spi.StandardSqlAstTranslatorFactory;
import org.hibernate.sql.ast.tree.Statement;
import org.hibernate.sql.exec.spi.JdbcOperation;

/**
 * H2Dialect for H2 in Oracle mode: H2 ends every LIKE without an escape character with "escape ''", but in Oracle
 * mode '' is NULL and such a LIKE never matches. The clause is left out (Oracle has no default escape either).
 */
public class H2OracleModeDialect extends H2Dialect {

    @Override
    public SqlAstTranslatorFactory getSqlAstTranslatorFactory() {
        return new StandardSqlAstTranslatorFactory() {
            @Override
            protected <T extends JdbcOperation> SqlAstTranslator<T> buildTranslator(final SessionFactoryImplementor sessionFactory, final Statement statement) {
                // A new translator per statement; of its behaviour only appendSql differs from
                // H2's.
                return new H2SqlAstTranslator<>(sessionFactory, statement) {
                    @Override
                    public void appendSql(final String fragment) {
                        // Drops only this exact fragment: a LIKE with a real escape character
                        // keeps its clause, and every other fragment passes unchanged.
                        if (!" escape ''".equals(fragment)) {
                            super.appendSql(fragment);
                        }
                    }
                };
            }
        };
    }
}
