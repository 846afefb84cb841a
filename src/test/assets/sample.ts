A local asset served by the proxy for the local:// test.
