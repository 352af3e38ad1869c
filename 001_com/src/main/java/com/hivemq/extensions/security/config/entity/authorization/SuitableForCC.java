package com.hivemq.extensions.security.config.entity.authorization;

/**
 * Marks the authentication and authorization managers that may serve a control-center pipeline.
 */
public interface SuitableForCC {
}
