package ru.sytator.mobile.sytator.api.pojo;

/**
 * Body of get_auth_token for a password login: {"login": phone, "password": password}.
 * (The other get_auth_token bodies use codelogin / confirmationCode / refresh_token.)
 */
public class LoginRequest {

    public String login;
    public String password;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
