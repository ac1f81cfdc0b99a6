// Stand-in page file for the school's server (not here): the home page, served by the local server.
CSchool · index.js · 首页
