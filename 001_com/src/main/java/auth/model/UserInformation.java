/*
 * Immutable value holding one user's stored credential data: a numeric id, username, password
 * string, iteration count, salt, algorithm name and a mapping key. Equality and hashing cover all
 * seven fields.
 */
package auth.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Objects;

public class UserInformation {

    private final int userId;

    @NotNull
    private final String username;

    @NotNull
    private final String password;

    private final int iterations;

    @NotNull
    private final String salt;

    @NotNull
    private final String algorithm;

    @NotNull
    private final String mappingKey;

    /**
     * Each argument is stored unchanged; there are no null checks, and iterations is accepted with
     * no range check.
     */
    public UserInformation(
            final int userId,
            final @NotNull String username,
            final @NotNull String password,
            final int iterations,
            final @NotNull String salt,
            final @NotNull String algorithm,
            final @NotNull String mappingKey){

        this.userId = userId;
        this.username = username;
        this.password = password;
        this.iterations = iterations;
        this.salt = salt;
        this.algorithm = algorithm;
        this.mappingKey = mappingKey;
    }

    public int getUserId(){
        return userId;
    }

    public @NotNull String getUsername(){
        return username;
    }

    public @NotNull String getPassword(){
        return password;
    }

    public int getIterations(){
        return iterations;
    }

    public @NotNull String getSalt(){
        return salt;
    }

    public @NotNull String getAlgorithm(){
        return algorithm;
    }

    public @NotNull String getMappingKey() { return mappingKey; }

    @Override
    public String toString() {
        // Every field appears in the output, including the password and salt values.
        return "UserInformation{" +
                "userId=" + userId +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", iterations=" + iterations +
                ", salt='" + salt + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", mappingKey='" + mappingKey + '\'' +
                '}';
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a base instance.
     * All seven fields must match, and the strings are compared with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserInformation that = (UserInformation) o;
        return userId == that.userId && iterations == that.iterations && username.equals(that.username) && password.equals(that.password) && salt.equals(that.salt) && algorithm.equals(that.algorithm) && mappingKey.equals(that.mappingKey);
    }

    /**
     * Hashes the same seven fields that equals compares, so objects that are equal also have equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userId, username, password, iterations, salt, algorithm, mappingKey);
    }
}
