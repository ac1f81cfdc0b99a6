// Stand-in page file for the school's server (not here): the login page, served by the local server.
CSchool · account/login.js · 登录
