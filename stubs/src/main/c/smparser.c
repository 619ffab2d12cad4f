/*
 * 本地库 smparser 的替身(stand-in). SignServiceImpl.getCommonName 在用 SMSyntaxParser 之前按名字加载它,
 * 而 SMSyntaxParser 的替身用 Java 解析签名, 所以这个库只需要能被加载, 没有代码.
 */
