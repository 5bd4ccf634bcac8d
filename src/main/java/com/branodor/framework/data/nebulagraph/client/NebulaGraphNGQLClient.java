package com.branodor.framework.data.nebulagraph.client;

import com.branodor.framework.data.nebulagraph.config.NebulaGraphDataSourceContext;
import com.branodor.framework.data.nebulagraph.exception.NebulaGraphException;
import com.vesoft.nebula.client.graph.data.ResultSet;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Runs nGQL statements on the session pool of the current request's tenant.
 */
@Component
@RequiredArgsConstructor
public class NebulaGraphNGQLClient {

    /**
     * Gives the session pool that every statement of this client runs on.
     */
    private final NebulaGraphDataSourceContext nebulaGraphDataSourceContext;

    /**
     * Runs the statement and throws NebulaGraphException with the server's message when it fails.
     */
    public ResultSet execute(String statement) {
        // Failures thrown by the pool arrive already wrapped. This adds the failures that the
        // server reports in the result.
        ResultSet resultSet = executeSupply(statement);
        if (!resultSet.isSucceeded()) {
            throw new NebulaGraphException(resultSet.getErrorMessage());
        }
        return resultSet;
    }

    /**
     * Runs the statement and returns its result as it is; callers test isSucceeded().
     */
    public ResultSet executeSupply(String statement) {
        try {
            // Any exception from the pool becomes NebulaGraphException, with the original kept as
            // its cause.
            return nebulaGraphDataSourceContext.getSessionPool().execute(statement);
        } catch (Exception e) {
            throw new NebulaGraphException("Error executing statement: " + e.getMessage(), e);
        }
    }

    /**
     * Runs each non-blank statement in turn, stopping at the first that fails.
     */
    public void executeMultiple(List<String> statements) {
        // Null and blank entries are skipped, and a null list throws NullPointerException.
        // Statements that ran before a failing one stay applied.
        for (String statement : statements) {
            if (StringUtils.isNotBlank(statement)) {
                execute(statement);
            }
        }
    }
}
